/*
 * Builds the long-press menu for a home channel tile and the tile that ends a title row and opens
 * its full list. Each channel menu item first dismisses the menu through done, then changes app
 * state: favourites, recents, reminders or Live TV navigation. Favourite membership is checked
 * against every lineup copy of the channel, so removing and forgetting apply to all copies, while
 * adding stores only the shown id.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.compat.format
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.VodItem
import tv.lorvizo.words.w

private val SEE_ALL_POSTER = 214.dp

// A menu action: the menu closes, then the action runs.
private fun done(onDismiss: () -> Unit, action: () -> Unit): () -> Unit = { onDismiss(); action() }

@Composable
internal fun ColumnScope.HomeChannelMenuContent(channel: SourceChannel, on: SourceProgramme?, app: AppState, fromRecent: Boolean, next: SourceProgramme?, onDismiss: () -> Unit) {
    MenuHeader(channel.name, on?.let { w.home.onNowTitle(it.title) })
    MenuDivider()
    MenuItem(w.home.watch, Icons.Rounded.PlayArrow, action = done(onDismiss) { app.watchLive(channel) })
    val favourites = app.library.lists()
    // Every lineup copy of this channel, or just its own id.
    val ids = app.lineup("@all").copies.of(channel.id)?.ids ?: listOf(channel.id)
    // A list counts as holding the channel when any copy id is among its favourites, so a channel
    // saved under another copy's id still shows as a favourite.
    val listsWith = favourites.filter { list -> ids.any { it in app.library.favourites(list.key) } }
    if (listsWith.isEmpty()) {
        // With no favourites lists at all, no add item appears. With several lists, e.g. "Sports"
        // and "News", there is one add item per list, each naming it.
        favourites.forEach { list ->
            val label = if (favourites.size == 1) w.home.addToFavourites else w.home.addToList(list.name)
            MenuItem(label, Icons.Rounded.Star, action = done(onDismiss) { app.library.setFavourite(list.key, channel.id, channel.name, true) })
        }
    } else {
        listsWith.forEach { list ->
            MenuItem(w.home.removeFromList(list.name), Icons.Rounded.StarOutline,
                action = done(onDismiss) { ids.forEach { app.library.setFavourite(list.key, it, channel.name, false) } })
        }
    }
    if (fromRecent) MenuItem(w.common.removeFromRecentlyWatched, Icons.Rounded.RemoveCircleOutline,
        action = done(onDismiss) { ids.forEach(app.library::forgetRecent) })
    MenuItem(w.home.goToChannelInLiveTv, Icons.Rounded.LiveTv, action = done(onDismiss) {
        // Open Live TV on the group the channel was reached from: Recents, else the first list
        // holding it, else all channels. The group is set before the channel is played.
        app.groupId =
            if (fromRecent) "@recent" else listsWith.firstOrNull()?.let { "@list:${it.key}" } ?: "@all"
        app.play(channel)
        app.open(Page.LiveTv)
    })
    // Reminder toggle, only when there's a next airing.
    if (next != null) {
        // Reminders are keyed by channel id and start time, and the tap writes the opposite of the
        // current state, so the same item both sets and cancels.
        val reminded = app.library.hasReminder(channel.id, next.start)
        MenuItem(
            if (reminded) w.home.cancelReminderFor(next.title) else w.home.remindMeAt(next.title, time(next.start)),
            if (reminded) Icons.Rounded.NotificationsOff else Icons.Rounded.NotificationsActive,
            action = done(onDismiss) {
                app.library.setReminder(channel.id, channel.name, next.title, next.start, next.stop, !reminded)
            },
        )
    }
}

/**
 * The key uses only kind and id, not the index, so it stays the same when the item moves within
 * the row.
 */
internal fun titleRowKey(index: Int, item: VodItem) = "${item.kind}-${item.id}"

@Composable
private fun TitleRowCount(total: Int, items: List<VodItem>) {
    Txt(w.library.seeAll, Hq.Type.headline)
    // Shows the larger of the reported total and the loaded items, e.g. a total of 0 with 12
    // loaded shows 12, formatted with grouping separators.
    val count = maxOf(total, items.size)
    Txt(w.library.titlesCount(count, format("%,d", count)), Hq.Type.caption)
}

@Composable
internal fun LazyItemScope.TitleRowItem(seeAll: () -> Unit, total: Int, items: List<VodItem>) {
    // The tile is 214 dp wide and 1.5 times as tall, 321 dp.
    Tile(onClick = seeAll, width = SEE_ALL_POSTER, height = SEE_ALL_POSTER * 1.5f) {
        TitleRowCount(total, items)
    }
}
