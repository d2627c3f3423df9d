package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.words.w

/**
 * The channel list over the picture: the rows of the open group (all channels when it is empty),
 * the playing one marked and scrolled to. A click plays a row, a right click opens its menu.
 */
@Composable
fun ChannelListPanel(app: AppState, modifier: Modifier = Modifier) {
    val rows = app.liveRows().ifEmpty { app.liveRows("@all") }
    val list = rememberLazyListState()
    val playingAt = rows.indexOfFirst { app.isPlaying(it) }
    LaunchedEffect(playingAt) { if (playingAt >= 0) list.scrollToItem(playingAt) }
    LazyColumn(
        modifier.width(300.dp).clip(Hq.Shapes.panel).background(Hq.Colors.glass).padding(6.dp),
        state = list,
    ) {
        items(rows, key = { it.key }) { row ->
            val interaction = remember { MutableInteractionSource() }
            val hot = hovered(interaction)
            val playing = app.isPlaying(row)
            Row(
                Modifier.fillMaxWidth().clip(Hq.Shapes.control)
                    .background(
                        when {
                            playing -> Hq.Colors.accent.copy(alpha = 0.35f)
                            hot -> Hq.Colors.hover
                            else -> Color.Transparent
                        },
                    )
                    .hoverable(interaction)
                    .menuClick { app.openWatchingChannelMenu(row) }
                    .clickable(interactionSource = interaction, indication = null) { app.play(row) }
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChannelLogo(row.channel, 30.dp)
                Txt(row.channel.name, Hq.Type.body, color = if (playing) Hq.Colors.textPrimary else Hq.Colors.textSecondary)
            }
        }
    }
}

/** The menu of one channel row while watching: watch it, favourite it, hide it, or move it. */
@Composable
fun ChannelMenu(app: AppState, row: AppState.LiveRow, at: IntOffset, onDismiss: () -> Unit) {
    // Every item closes the menu once it has run.
    fun run(action: () -> Unit): () -> Unit = { action(); onDismiss() }
    val favourite = app.isFavourite(row)
    HqMenu(at, onDismiss) {
        MenuHeader(row.channel.name)
        if (app.isPlaying(row)) MenuItem(w.common.fullScreen, Icons.Rounded.Fullscreen, onClick = run { app.watchLive(row) })
        else MenuItem(w.controls.watch, Icons.Rounded.PlayArrow, onClick = run { app.play(row) })
        MenuItem(
            if (favourite) w.home.unfavorite else w.home.addToFavourites,
            if (favourite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
            onClick = run { app.toggleFavourite(row) },
        )
        if (app.canMoveChannels) {
            MenuItem(w.common.moveUp, Icons.Rounded.ArrowUpward, onClick = run { app.moveChannel(row, -1) })
            MenuItem(w.common.moveDown, Icons.Rounded.ArrowDownward, onClick = run { app.moveChannel(row, 1) })
        }
        MenuDivider()
        MenuItem(w.common.hideForEveryone, Icons.Rounded.VisibilityOff, onClick = run { app.setChannelHidden(row, true) })
    }
}
