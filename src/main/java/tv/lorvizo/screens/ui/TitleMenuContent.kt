/*
 * Builds the title context menu inside a column: a header with the title and its meta line, then
 * entries whose click handlers are each passed through titleMenuDone together with onDismiss.
 * Labels and icons are chosen from AppState values read when the menu is composed: my-list
 * membership, the library place and popularFirst.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material.icons.rounded.ViewModule
import androidx.compose.runtime.Composable
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.titleCase
import tv.lorvizo.words.w

// Body of the title context menu. The menu lists the title's details, play,
// my-list, watched, sort order and category entries, and each entry runs its
// action when chosen.
@Composable
internal fun ColumnScope.TitleMenuContent(
    item: VodItem,
    app: AppState,
    category: VodCategory?,
    onDismiss: () -> Unit,
) {
    // An empty meta line becomes null, so the header gets no subtitle instead of a blank one.
    MenuHeader(item.title, metaLine(item).takeIf { it.isNotEmpty() })
    MenuDivider()
    MenuItem(w.library.details, Icons.Rounded.Info, onClick = titleMenuDone(onDismiss) { app.openTitle(item) })
    // Only movies get a direct play entry.
    if (item.kind == VodKind.Movie) {
        MenuItem(w.common.play, Icons.Rounded.PlayArrow, onClick = titleMenuDone(onDismiss) { app.playTitle(item) })
    }
    // The click uses this captured value, so it stores the opposite state and announces the
    // message for that change.
    val inList = app.library.inMyList(item)
    MenuItem(
        if (inList) w.library.removeFromMyList else w.library.addToMyList,
        if (inList) Icons.Rounded.Remove else Icons.Rounded.Add,
        onClick = titleMenuDone(onDismiss) {
            app.setMyList(item, !inList)
            app.say(if (inList) w.library.removedFromMyList else w.library.addedToMyList)
        },
    )
    if (item.kind == VodKind.Movie) {
        val place = app.library.placeOf(item)
        // A title with no library place counts as unwatched; the possibly null place is still
        // passed to toggleTitleWatched.
        val watched = place?.watched ?: false
        MenuItem(
            if (watched) w.library.markAsUnwatched else w.common.markAsWatched,
            Icons.Rounded.Check,
            onClick = titleMenuDone(onDismiss) { toggleTitleWatched(watched, place, item, app) },
        )
    }
    // The order entry always offers the order not currently active, writing "Playlist" or
    // "Popular" into prefs.titleOrder.
    if (app.popularFirst) {
        MenuItem(
            w.library.showInPlaylistOrder,
            Icons.Rounded.SwapVert,
            onClick = titleMenuDone(onDismiss) { app.prefs.titleOrder = "Playlist" },
        )
    } else {
        MenuItem(
            w.library.showPopularFirst,
            Icons.Rounded.SwapVert,
            onClick = titleMenuDone(onDismiss) { app.prefs.titleOrder = "Popular" },
        )
    }
    category?.let { c ->
        MenuItem(
            w.library.seeAllOf(c.title.titleCase()),
            Icons.Rounded.ViewModule,
            onClick = titleMenuDone(onDismiss) {
                // Every kind other than Series is treated as Movie, so that title opens the Movies
                // page.
                val kind = if (item.kind == VodKind.Series) VodKind.Series else VodKind.Movie
                app.page = if (kind == VodKind.Series) Page.Series else Page.Movies
                app.route(kind, VodRoute.Category(c.id, c.title.titleCase()))
            },
        )
    }
}
