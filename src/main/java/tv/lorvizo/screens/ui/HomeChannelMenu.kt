package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.SourceChannel

// Looks up the current and next programmes for a channel and shows them in a menu.
@Composable
internal fun HomeChannelMenu(app: AppState, channel: SourceChannel, fromRecent: Boolean, at: IntOffset, onDismiss: () -> Unit) {
    val (on, next) = app.catalog.nowNext(channel.id)
    HqMenu(at = at, onDismiss = onDismiss) { HomeChannelMenuContent(channel, on, app, fromRecent, next, onDismiss) }
}
