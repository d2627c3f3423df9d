/*
 * Draws one session's player surface by stacking the video picture and its overlays in a Box, and
 * routes pointer and touch input into AppState's watching layer. The current watching layer, the
 * big flag and AppState fields decide which overlays appear; the bar shows when barAlways is set
 * or the layer is Controls, Announce or Card. Touch and mouse input get separate modifier chains,
 * chosen by the local input style, and both call watchingPointerMoved on moves, presses or taps. A
 * long press, or the menu click, opens the channel menu at the pointer position.
 */
package tv.lorvizo.screens.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Watching
import tv.lorvizo.screens.compat.hiddenPointer
import tv.lorvizo.screens.compat.onPointerEvent
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VideoEngine

private const val BAR_MS = 3000L
private const val RESUME_OFFER_SHOWN_MS = 15000L

/** The height of the window's title bar, which the player's overlays keep clear of when windowed. */
internal val TITLE_BAR = 28.dp

/** The player surface of one session: the picture, the status overlay, the notices
 *  and the watching menu. [barAlways] keeps the bar shown; [big] adds the recent
 *  footer, the channel list, the top bar and double-tap seeking. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlayerView(app: AppState, modifier: Modifier = Modifier, barAlways: Boolean = false,
               big: Boolean = false) {
    val status by app.live.status.collectAsState()
    val paused by app.live.paused.collectAsState()
    // Last pointer position inside the box, written by mouse moves and by menuClick's first
    // callback, and read when the menu opens.
    var pointer by remember { mutableStateOf(Offset.Zero) }
    val channel = app.live.channel
    val layer = app.watchingLayer
    // Example: with barAlways false and the layer at Options or Recent, bar is false, so the top
    // and bottom overlays fade out.
    val bar = barAlways || layer == Watching.Showing.Controls ||
        layer == Watching.Showing.Announce || layer == Watching.Showing.Card
    val input = LocalInputStyle.current

    // Opens the watching menu of this session's channel at the given point.
    fun openMenu(at: IntOffset) {
        // A null channel leaves nothing to open, and an open Options menu is not reopened on top
        // of itself.
        if (channel != null && layer != Watching.Showing.Options)
            app.openWatchingChannelMenu(channel, at)
    }

    // pointerInput(Unit) never restarts its gesture block on recomposition, so the block reads
    // openMenu and big through these holders to see the current channel, layer and size.
    val stable = rememberUpdatedState(::openMenu)
    val bigState = rememberUpdatedState(big)
    var touchModifier: Modifier = Modifier
    var pointerModifier: Modifier = Modifier
    // Only one of the two modifiers is set; the other stays a bare Modifier, so chaining both adds
    // nothing extra.
    if (input == InputStyle.Touch)
        // Width 1000 px in a big view: a double tap at x=300 sends Rewind and one at x=700 sends
        // FastForward.
        touchModifier = touchModifier.onPointerEvent(PointerEventType.Move) {
            app.watchingPointerMoved()
        }.pointerInput(Unit) {
            // Double tap: fill in a small view, seek back or forward by side in a big one.
            detectTapGestures(
                onDoubleTap = { o -> if (!bigState.value) app.fill()
                    else app.watchingKey(if (o.x < size.width / 2) Watching.Key.Rewind
                    else Watching.Key.FastForward) },
                onLongPress = { o -> stable.value(IntOffset(o.x.toInt(), o.y.toInt())) },
                onTap = { app.watchingPointerMoved() })
        }
    else
        pointerModifier = pointerModifier
            .onPointerEvent(PointerEventType.Enter) { app.watchingPointerMoved() }
            .onPointerEvent(PointerEventType.Move) { e ->
                pointer = e.changes.first().position
                app.watchingPointerMoved()
            }
            .onPointerEvent(PointerEventType.Press) { app.watchingPointerMoved() }
            .onClick(onDoubleClick = { app.doubleClickPicture() }, onClick = {})
            .menuClick(
                { o -> pointer = o },
                { openMenu(IntOffset(pointer.x.toInt(), pointer.y.toInt())) })

    // Re-runs when barAlways or the channel id changes, so a new channel in an always-bar view
    // shows Controls again.
    LaunchedEffect(barAlways, channel?.id) {
        if (barAlways && channel != null) app.showWatchingLayer(Watching.Showing.Controls)
    }

    // Children paint in order, so the picture lies at the bottom and the menus added last lie on
    // top.
    Box(modifier = modifier.background(Color.Black).hinted(null).then(touchModifier.then(pointerModifier))
        // Hide the cursor over an idle fullscreen player.
        .pointerHoverIcon(if (app.fullScreen && !bar) hiddenPointer
            else PointerIcon.Default),
        contentAlignment = Alignment.TopStart) {
        VideoEngine.Picture(Modifier.fillMaxSize(), mode = app.pictureMode, player = app.player)
        StatusOverlay(status, app, Modifier.align(Alignment.Center))
        FreezeNote(app, Modifier.align(Alignment.TopEnd).padding(16.dp))
        val recentAt = app.recentAt
        // The recent footer needs a recent time and a channel as well as the Recent layer.
        if (big && layer == Watching.Showing.Recent && recentAt != null && channel != null)
            RecentFooter(app, recentAt, channel, Modifier.align(Alignment.BottomStart).padding(20.dp))
        // The channel list on the left, below the title bar unless fullscreen.
        if (big && app.channelList)
            ChannelListPanel(app, Modifier.align(Alignment.CenterStart).fillMaxHeight().padding(
                start = 12.dp, top = if (app.fullScreen) 12.dp else TITLE_BAR, bottom = 12.dp))
        // Padded below the title bar even in fullscreen.
        LiveNotice(app, Modifier.align(Alignment.TopCenter).padding(top = TITLE_BAR + 12.dp))
        // The resume offer, only for the playing channel and source.
        app.resumeOffer?.takeIf { it.channel.id == channel?.id &&
            (app.playingSourceFp == null || it.fp == app.playingSourceFp) &&
            status !is LiveSession.Status.Failed &&
            layer != Watching.Showing.Options }?.let {
            // If no playing source fingerprint is known, the offer's fingerprint is not compared;
            // the card stays hidden while playback has failed or the Options menu is open.
            ResumeOfferCard(app, it, Modifier.align(Alignment.Center))
        }
        // Only big views get the top bar, and it fades with the same bar flag as the bottom menu.
        if (big) AnimatedVisibility(bar, Modifier.align(Alignment.TopStart),
            fadeIn(), fadeOut()) { barOverlayContent(app) }
        AnimatedVisibility(bar && channel != null, Modifier.align(Alignment.BottomCenter),
            fadeIn(), fadeOut()) { menuOverlayContent(app, layer, paused) }
        app.watchingMenuAt?.let { at ->
            if (layer == Watching.Showing.Options) {
                // The row comes from watchingMenuRow, or else is looked up from
                // watchingMenuChannel; when neither yields one, the player menu for this session's
                // channel is shown.
                val row = app.watchingMenuRow ?: app.watchingMenuChannel?.let { app.liveRowOf(it) }
                if (row != null) ChannelMenu(app, row, at, { app.closeWatchingMenu() })
                else if (channel != null)
                    PlayerMenu(app, channel, paused, at, { app.closeWatchingMenu() })
            }
        }
    }
}
