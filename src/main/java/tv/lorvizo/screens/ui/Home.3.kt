package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.SourceChannel

// Looks up the current and next programmes for a channel and shows them in a menu.
@Composable
internal fun HomeChannelMenu(app: AppState, channel: SourceChannel, fromRecent: Boolean, at: IntOffset, onDismiss: () -> Unit) {
    val (on, next) = app.catalog.nowNext(channel.id)
    HqMenu(at = at, onDismiss = onDismiss) {
        MenuHeader(channel.name)
        MenuItem("Watch channel", MenuIcon.Play, accent = true) {
            // Recent entries start live playback directly; otherwise nothing plays when watchable
            // returns null, though the menu still closes.
            onDismiss(); if (fromRecent) app.playLive(channel) else app.watchable(channel)?.let { app.play(it) }
        }
        // This is offered only while a programme is on.
        if (on != null) MenuItem("Restart show", MenuIcon.Refresh) { onDismiss(); app.restartShow(channel, on) }
        MenuItem("Upcoming", MenuIcon.Calendar) { onDismiss(); app.openGrid(channel.id) }
        MenuItem("Sn-guide", MenuIcon.Clock) { onDismiss(); app.openSnGuide(channel.id) }
        MenuDivider()
        // The menu stays open here, so the label flips on the next recomposition.
        MenuItem(if (app.catalog.isFavorite(channel.id)) "Remove favourite" else "Add favourite", MenuIcon.Star) { app.toggleFavorite(channel) }
        // This needs both current and next programmes, and leaves the menu open.
        if (on != null && next != null) MenuItem("Remind me", MenuIcon.Bell) { app.remind(channel, next) }
        MenuDivider()
        MenuItem("Live TV Guide", MenuIcon.Tv) { onDismiss(); app.openGrid(channel.id) }
        MenuItem("All channels", MenuIcon.Layers) { onDismiss(); app.openChannels() }
        MenuItem("Filter toolbar", MenuIcon.Filter) { onDismiss(); app.openChannels() }
    }
}
