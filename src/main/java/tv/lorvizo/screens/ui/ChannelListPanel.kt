/*
 * Builds the live-channel list shown over the picture and the menus opened from its rows.
 * ChannelListPanel lists the rows of the open group, or of "@all" when that gives none, marks the
 * playing row and scrolls to it. ChannelMenu is the root menu: items that need more set its `more`
 * state, and the next composition returns ListsMenu, GuideMenu or the copies menu in its place,
 * all with the same anchor and onDismiss. ListsMenu likewise swaps itself for an inline naming
 * form while a list is being named. GuideMenu loads its choices asynchronously and saves a pick on
 * app.scope after the menu has closed.
 */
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
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.GuideListing
import tv.lorvizo.words.w

/**
 * The channel list over the picture: the rows of the open group (all channels when it is empty),
 * the playing one marked and scrolled to. A click plays a row, a right click opens its menu.
 */
@Composable
fun ChannelListPanel(app: AppState, modifier: Modifier = Modifier) {
    // The panel is empty only when both the open group and "@all" give no rows.
    val rows = app.liveRows().ifEmpty { app.liveRows("@all") }
    val list = rememberLazyListState()
    val playingAt = rows.indexOfFirst { app.isPlaying(it) }
    // Keyed on the index, so the list jumps again only when the playing row's position changes,
    // not on every recomposition; with nothing playing, indexOfFirst gives -1 and the scroll is
    // left alone.
    LaunchedEffect(playingAt) { if (playingAt >= 0) list.scrollToItem(playingAt) }
    LazyColumn(
        modifier.width(300.dp).clip(Hq.Shapes.panel).background(Hq.Colors.glass).padding(6.dp),
        state = list,
    ) {
        // Rows are keyed by row.key, so each row keeps its remembered interaction source when the
        // list changes; a lazy list throws on duplicate keys, so keys must be unique within rows.
        items(rows, key = { it.key }) { row ->
            val interaction = remember { MutableInteractionSource() }
            // The same source is passed to hoverable and clickable below, so the hover state read
            // here follows the pointer over the whole row.
            val hot = hovered(interaction)
            val playing = app.isPlaying(row)
            // indication is null on the click, so no ripple is drawn; the background tint below is
            // the only feedback.
            Row(
                Modifier.fillMaxWidth().clip(Hq.Shapes.control)
                    .background(
                        when {
                            // Playing is tested before hover, so the playing row keeps its accent
                            // tint under the pointer.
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
                // Only the playing row's name uses the primary text colour.
                Txt(row.channel.name, Hq.Type.body, color = if (playing) Hq.Colors.textPrimary else Hq.Colors.textSecondary)
            }
        }
    }
}

/**
 * The menu of one channel row while watching: watch it, favourite it, its lists, its guide and
 * its copies, hide it, or move it. An item that asks more opens its own menu in this one's place.
 */
@Composable
fun ChannelMenu(app: AppState, row: AppState.LiveRow, at: IntOffset, onDismiss: () -> Unit) {
    // Every item closes the menu once it has run.
    fun run(action: () -> Unit): () -> Unit = { action(); onDismiss() }
    // An empty string composes the main menu; "lists", "guide" or "copies" make the when below
    // return that submenu instead.
    var more by remember { mutableStateOf("") }
    // Remembered per row key, so at most 8 candidates are looked up once per row; the main menu
    // offers "copies" only when this list is not empty.
    val candidates = remember(row.key) { app.copyCandidates(row.channel).take(8) }
    when (more) {
        "lists" -> return ListsMenu(app, row, at, onDismiss)
        "guide" -> return GuideMenu(app, row, at, onDismiss)
        "copies" -> return HqMenu(at, onDismiss) {
            MenuHeader(w.live.sameChannelAs)
            // Each candidate links itself to this row's channel, then the menu closes.
            candidates.forEach { MenuItem(it.name, onClick = run { app.linkCopy(row.channel, it) }) }
        }
    }
    HqMenu(at, onDismiss) {
        MenuHeader(row.channel.name)
        // The playing row offers full screen through watchLive; any other row offers play.
        if (app.isPlaying(row)) MenuItem(w.common.fullScreen, Icons.Rounded.Fullscreen, onClick = run { app.watchLive(row) })
        else MenuItem(w.controls.watch, Icons.Rounded.PlayArrow, onClick = run { app.play(row) })
        // Each list takes the channel in, or lets it go when it holds any copy of it.
        val ids = row.lineup.copies.of(row.channel.id)?.ids ?: listOf(row.channel.id)
        // A list counts as holding the channel when any id in its copy group is among that list's
        // favourites. For ids [a, b] with only b saved, the item reads "remove", and removing
        // clears both a and b; adding goes through toggleFavourite with the row.
        app.library.lists().forEach { list ->
            val favourite = ids.any { it in app.library.favourites(list.key, row.fp) }
            MenuItem(
                if (favourite) w.home.removeFromList(list.name) else w.home.addToList(list.name),
                if (favourite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                onClick = run { if (favourite) ids.forEach { app.library.setFavourite(list.key, it, row.channel.name, false, row.fp) } else app.toggleFavourite(row, list.key) },
            )
        }
        // Not wrapped in run, so the menu stays open and recomposes as ListsMenu.
        MenuItem(w.live.favouriteLists, Icons.AutoMirrored.Rounded.FormatListBulleted, onClick = { more = "lists" })
        if (app.canMoveChannels) {
            // Shown only when canMoveChannels allows it; -1 moves the row up, 1 moves it down.
            MenuItem(w.common.moveUp, Icons.Rounded.ArrowUpward, onClick = run { app.moveChannel(row, -1) })
            MenuItem(w.common.moveDown, Icons.Rounded.ArrowDownward, onClick = run { app.moveChannel(row, 1) })
        }
        MenuItem(w.live.chooseItsGuide, Icons.Rounded.CalendarMonth, onClick = { more = "guide" })
        if (candidates.isNotEmpty()) MenuItem(w.live.sameChannelAs, Icons.Rounded.Link, onClick = { more = "copies" })
        // Offered only when the channel belongs to a copy group in the row's lineup.
        if (row.lineup.copies.of(row.channel.id) != null) MenuItem(w.live.keepApartFromCopies, Icons.Rounded.LinkOff, onClick = run { app.keepCopyApart(row.channel) })
        if (app.copyLinkedByHand(row.channel)) MenuItem(w.live.copiesAsThePlaylistHasThem, Icons.Rounded.Restore, onClick = run { app.resetCopy(row.channel) })
        MenuDivider()
        MenuItem(w.common.hideForEveryone, Icons.Rounded.VisibilityOff, onClick = run { app.setChannelHidden(row, true) })
    }
}

/** The favourite lists: rename or delete one of the viewer's own, or add the channel to a new one. */
@Composable
private fun ListsMenu(app: AppState, row: AppState.LiveRow, at: IntOffset, onDismiss: () -> Unit) {
    // The list being named, in the menu itself; one with an empty key is a new one.
    var naming by remember { mutableStateOf<Library.FavList?>(null) }
    // While a list is being named, the function returns the naming form from inside this let, so
    // the list menu below is not composed.
    naming?.let { list ->
        var name by remember { mutableStateOf(list.name) }
        val focus = remember { FocusRequester() }
        // runCatching keeps a failed focus request from throwing out of the effect.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        // Raises TextEntry.open when the form enters composition; the returned TextEntryDisposer
        // runs when it leaves.
        DisposableEffect(Unit) { TextEntry.open++; TextEntryDisposer }
        return HqMenu(at, onDismiss) {
            MenuHeader(if (list.key.isEmpty()) w.live.newList else w.common.renameThing(list.name))
            DialogField(name, { name = it }, w.live.listName, Modifier.focusRequester(focus))
            // Done stays disabled for a blank name. An empty key creates a new list and adds the
            // channel to it through toggleFavourite; any other key renames the list. Either way,
            // the menu then closes.
            MenuItem(w.common.done, enabled = name.isNotBlank(), onClick = {
                if (list.key.isEmpty()) app.toggleFavourite(row, app.library.newList(name).key) else app.library.renameList(list, name)
                onDismiss()
            })
        }
    }
    HqMenu(at, onDismiss) {
        MenuHeader(w.live.favouriteLists)
        // The built-in list stays as it is.
        app.library.lists().filter { it.key != Library.DEFAULT_LIST }.forEach { list ->
            MenuItem(w.common.renameThing(list.name), Icons.Rounded.Edit, onClick = { naming = list })
            // Deleting closes the whole menu straight away.
            MenuItem(w.account.deleteName(list.name), Icons.Rounded.Delete, danger = true, onClick = { app.library.deleteList(list); onDismiss() })
        }
        // A list with an empty key and name opens the form as a new list, with an empty field and
        // the new-list header.
        MenuItem(w.live.addToANewList, Icons.Rounded.Add, onClick = { naming = Library.FavList("", "", 0) })
    }
}

/** The guide listings that could serve the channel, the automatic match first; the one in use is ticked. */
@Composable
private fun GuideMenu(app: AppState, row: AppState.LiveRow, at: IntOffset, onDismiss: () -> Unit) {
    // Starts as null, which shows the loading item, and is filled by guideChoices; loading runs
    // again when row.key changes.
    val choices by produceState<GuideChoices?>(null, row.key) { value = app.guideChoices(row) }
    HqMenu(at, onDismiss) {
        MenuHeader(w.live.guideFor(row.channel.name), choices?.problem)
        // Until the choices arrive, only a disabled loading item shows; with no report, only the
        // header and its problem text remain.
        val c = choices ?: return@HqMenu MenuItem(w.live.loadingTheGuide, enabled = false)
        val report = c.report ?: return@HqMenu
        // The pick is saved after the menu has closed; what fails is said.
        fun pick(listing: GuideListing?): () -> Unit = { app.scope.launch { app.chooseGuide(row, report, listing)?.let(app::say) }; onDismiss() }
        // Ticked when no listing is stored; picking it passes null to chooseGuide.
        MenuItem(w.live.automaticGuide, selected = c.pick == null, onClick = pick(null))
        c.options.forEach { l ->
            val guide = report.feeds.firstOrNull { it.url == l.guide }?.label.orEmpty()
            // A listing is ticked only when both its id and its guide URL match the stored pick.
            // Its label names the feed whose url equals l.guide, or is empty when no feed matches.
            MenuItem(w.live.guideListing(l.name ?: l.id, guide), selected = c.pick?.let { it.id == l.id && it.guide == l.guide } == true, onClick = pick(l))
        }
    }
}
