package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.home.HomeRow
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodItem
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.sports.SportsHomeCard
import tv.lorvizo.words.w

// This file shows part of the Home screen's top-level functions: the row builders for new episodes,
// reminders, own channels, sports and my list, with their focus helpers.
// Used here, declared in HomeRows.kt: homeOf, setHomeFocus.

private fun reminderKey(reminder: Library.Reminder): Any = reminder.channelId + "@" + reminder.startMs

/**
 * Falls back to the episode's own caption when marks give none.
 */
private fun newEpisodeFocus(
    marks: TogetherMarks,
    focused: (HomeFocus) -> Unit,
    ne: Library.NextEpisode,
) { setHomeFocus(focused, HomeFocus.Title(ne.place.item, marks.caption(ne.place.item, ne.place.fp, ne.caption) ?: ne.caption)) }

@Composable
internal fun HomeNewEpisodesRow(
    app: AppState,
    newEpisodes: List<Library.NextEpisode>,
    marks: TogetherMarks,
    focused: (HomeFocus) -> Unit,
) {
    // Built once per marks value, so the row gets a stable callback across recompositions.
    val onCardFocus = remember(marks) { { ne: Library.NextEpisode -> newEpisodeFocus(marks, focused, ne) } }
    NewEpisodesRow(app, newEpisodes, marks, onCardFocus)
}

@Composable
internal fun RemindersRow(
    app: AppState,
    reminders: List<Library.Reminder>,
    playable: Map<String, SourceChannel>,
    whose: String?,
    focused: (HomeFocus) -> Unit,
) {
    RowTitle(homeOf(whose, w.home.yourReminders))
    val rowContent: LazyListScope.() -> Unit = remember(reminders, playable, app) {
        {
            reminderRows(reminders, playable, app, focused)
        }
    }
    SideRow(content = rowContent)
}

private fun LazyListScope.reminderRows(
    reminders: List<Library.Reminder>,
    playable: Map<String, SourceChannel>,
    app: AppState,
    focused: (HomeFocus) -> Unit,
) {
    // Keys join channel id and start time, so two reminders for one channel at the same start
    // would share a key, which Compose lazy lists reject.
    // The item class is called inside a real lambda: handed over itself it has no plain invoke.
    val card = HomeReminderItemContent(reminders, playable, app, focused)
    items(
        reminders.size,
        HomeItemKey({ _, r -> reminderKey(r as Library.Reminder) }, reminders),
        HomeItemContentType(reminders),
    ) { i -> card(this, i) }
}

@Composable
internal fun ChannelsRow(
    app: AppState,
    own: HomeRow,
    ownChannels: List<HomeOwnChannel>,
    inRecent: Boolean,
    starterSources: List<Pair<PlaylistEntry, Catalog>>,
    firstOwnChannelFocus: FocusRequester,
    onFocus: (HomeFocus) -> Unit,
    onMenu: (SourceChannel) -> Unit,
) {
    // The row keeps which tile's menu is open; the page hears of each menu opened.
    val channelMenu = remember { mutableStateOf<Triple<SourceChannel, Boolean, IntOffset>?>(null) }
    LaunchedEffect(channelMenu.value) { channelMenu.value?.let { onMenu(it.first) } }
    RowTitle(own.name)
    // The (playlist, channel) pairs of this row, handed on when a channel is opened.
    val set = ownChannels.map { it.playlist to it.channel }
    // The pair list is rebuilt on every composition, but the list compares by content, so the row
    // content is kept while the pairs are unchanged.
    val rowContent: LazyListScope.() -> Unit = remember(ownChannels, inRecent, app, set, starterSources) {
        {
            ownChannelRows(
                ownChannels,
                inRecent,
                firstOwnChannelFocus,
                app,
                set,
                onFocus,
                channelMenu,
                starterSources,
            )
        }
    }
    SideRow(content = rowContent)
}

private fun LazyListScope.ownChannelRows(
    ownChannels: List<HomeOwnChannel>,
    inRecent: Boolean,
    firstOwnChannelFocus: FocusRequester,
    app: AppState,
    set: List<Pair<PlaylistEntry, SourceChannel>>,
    focused: (HomeFocus) -> Unit,
    channelMenu: MutableState<Triple<SourceChannel, Boolean, IntOffset>?>,
    starterSources: List<Pair<PlaylistEntry, Catalog>>,
) {
    // Only the first tile of the channel row takes firstOwnChannelFocus, so focus can be moved onto
    // it from outside.
    val tile = HomeRows(ownChannels, inRecent, firstOwnChannelFocus, app, set, focused, channelMenu, starterSources)
    items(ownChannels.size, key = { ownChannels[it].key }) { tile(this, it) }
}

private fun sportsCardKey(card: SportsHomeCard) = card.key

private fun LazyListScope.sportsRows(
    cards: List<SportsHomeCard>,
    app: AppState,
    sportsView: SportsView,
    nowSec: Long,
    heroGame: SportsGame?,
    focused: (HomeFocus?) -> Unit,
) {
    val card = HomeSportsCardItem(cards, app, sportsView, nowSec, heroGame, focused)
    items(cards.size, key = { sportsCardKey(cards[it]) }) { i -> card(this, i) }
}

@Composable
internal fun SportsRow(
    app: AppState,
    sportsCards: List<SportsHomeCard>,
    sportsView: SportsView,
    heroGame: SportsGame?,
    whose: String?,
    focused: (HomeFocus?) -> Unit,
) {
    RowTitle(homeOf(whose, w.common.sports))
    // Whole seconds, read only when this recomposes (90_500 ms gives 90); the row does not tick on
    // its own. As a remember key, each new second seen here rebuilds the row content.
    val nowSec = nowMillis() / 1000
    // The Unit key runs this once when the sports row enters composition, not on every
    // recomposition, and cancels it when the row leaves.
    LaunchedEffect(Unit) { keptRowsEffect(app) }
    val rowContent: LazyListScope.() -> Unit = remember(sportsCards, app, sportsView, nowSec, heroGame) {
        {
            sportsRows(sportsCards, app, sportsView, nowSec, heroGame, focused)
        }
    }
    SideRow(content = rowContent)
}

@Composable
internal fun MyListRow(
    app: AppState,
    myList: List<VodItem>,
    marks: TogetherMarks,
    whose: String?,
    focused: (HomeFocus) -> Unit,
) {
    val listName = homeOf(whose, w.common.myList)
    // sourceFp is read when a card gains focus, not when the lambda is built.
    val focusMyList: (VodItem) -> Unit = remember(marks, app) {
        { item ->
            setHomeFocus(focused, HomeFocus.Title(item, marks.caption(item, app.catalog.sourceFp, null)))
        }
    }
    TitleRow(app, listName, myList, marks = marks, onFocus = focusMyList)
}

// Focuses a title without a caption.
internal fun titleFocus(focused: (HomeFocus) -> Unit, item: VodItem) {
    setHomeFocus(focused, HomeFocus.Title(item, null))
}
