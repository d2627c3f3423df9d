package tv.lorvizo.screens.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Watching
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.W

// PlayerView: the video surface with the back button and the player bar
// laid over it. Pointer activity over the picture reveals the controls.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlayerView(app: AppState, modifier: Modifier = Modifier, barAlways: Boolean = false, big: Boolean = false) {
    val paused by app.live.paused.collectAsState()
    // Last known pointer position over the picture, used to place the channel menu.
    var pointer by remember { mutableStateOf(Offset.Zero) }
    // Read once per composition; the menu callback opens on these captured values.
    val channel = app.live.channel
    val layer = app.watchingShowing

    fun openMenu(channel: SourceChannel, layer: Watching.Showing, at: IntOffset) {
        app.openChannelMenu(channel, layer, at)
    }

    Box(
        modifier
            .fillMaxSize()
            // Only mouse movement wakes the controls.
            .onPointerEvent(PointerEventType.Move) { event ->
                if (event.changes.any { it.type == PointerType.Mouse }) {
                    app.watchingPointerMoved()
                }
            },
    ) {
        VideoSurface(
            app.live,
            Modifier
                .fillMaxSize()
                .onPointerEvent(PointerEventType.Enter) { app.watchingPointerEntered() }
                .onPointerEvent(PointerEventType.Move) {
                    // Remembered so the menu opens where the pointer last was over the picture.
                    pointer = it.changes.first().position
                    if (it.changes.any { c -> c.type == PointerType.Mouse }) {
                        app.watchingPointerMoved()
                    }
                }
                .onPointerEvent(PointerEventType.Press) { app.watchingPointerMoved() },
            onSecondaryPress = { pointer = it },
            onMenu = { openMenu(channel, layer, IntOffset(pointer.x.toInt(), pointer.y.toInt())) },
        )
        AnimatedVisibility(visible = layer != Watching.Showing.Hidden) {
            // Below the title bar when windowed, close to the edge in full screen.
            Box(
                Modifier.padding(
                    start = 12.dp,
                    top = if (app.fullScreen) 12.dp else TITLE_BAR + 4.dp,
                ),
            ) {
                IconButton(Icons.AutoMirrored.Rounded.ArrowBack, W.common.back, { app.leaveFromPicture() })
            }
        }
        // barAlways keeps the bar up while the back button still hides with the controls.
        AnimatedVisibility(
            visible = barAlways || layer != Watching.Showing.Hidden,
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            // While a card is shown the bar describes the browsed row, otherwise the playing one.
            val shown = app.browsingRow.takeIf { layer == Watching.Showing.Card } ?: app.playingRow()
            // With no row to describe the bar stays empty, even when barAlways is set.
            if (shown != null) {
                // The last argument marks that the bar shows the browsed row, not the playing one.
                PlayerBar(app, shown, paused, Modifier, layer == Watching.Showing.Card)
            }
        }
    }
}

/**
 * The player bar floating over the picture. Hovering it keeps the controls up;
 * the seek bar maps its fraction onto the row's time window.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PlayerBar(
    app: AppState,
    row: AppState.LiveRow,
    paused: Boolean,
    modifier: Modifier = Modifier,
    browsed: Boolean = false,
) {
    // Enter and Exit bracket hover so the controls stay up while the pointer is over the bar.
    Column(
        modifier
            .onPointerEvent(PointerEventType.Enter) { app.setWatchingHover(true) }
            .onPointerEvent(PointerEventType.Exit) { app.setWatchingHover(false) },
    ) {
        val windowStart = row.start
        val span = (row.end - row.start).toFloat()
        // Maps the position onto 0..1 of the row's window and back. Example: start 1000, end 5000,
        // position 3000 gives 0.5; dragging to 0.25 seeks to 1000 + 1000 = 2000. Positions outside
        // the window are clamped to the ends, and an empty or inverted window pins the slider at 0
        // instead of dividing by zero.
        Slider(
            value = if (span > 0f) ((app.live.position - windowStart) / span).coerceIn(0f, 1f) else 0f,
            onValueChange = { f -> app.live.seekTo(windowStart + (f * span).toLong()) },
            enabled = !browsed,
        )
    }
}
