package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import tv.lorvizo.home.HomeRow
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodItem
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.sports.SportsHomeCard
import tv.lorvizo.words.w

// This file shows part of the Home screen's top-level functions: the row builders for new episodes,
// reminders, own channels, sports and my list, with their focus helpers.
// Used here, declared in other parts:
//   private fun homeOf(whose: String, title: String): String
//   internal fun setHomeFocus(focused: MutableState<HomeFocus>, focus: HomeFocus)
//   by name only: TitleRow

private fun reminderKey(reminder: Library.Reminder): Any = reminder.channelId + "@" + reminder.startMs

/**
 * Falls back to the episode's own caption when marks give none.
 */
private fun newEpisodeFocus(
    marks: TogetherMarks,
    focused: MutableState<HomeFocus>,
    ne: Library.NextEpisode,
) { setHomeFocus(focused, HomeFocus.Title(ne.place.item, marks.caption(ne.place.item, ne.place.fp, ne.caption) ?: ne.caption)) }

@Composable
private fun homeNewEpisodes(
    app: AppState,
    newEpisodes: List<Library.NextEpisode>,
    marks: TogetherMarks,
    focused: MutableState<HomeFocus>,
) {
    // Built once per marks value, so the row gets a stable callback across recompositions.
    val onCardFocus = remember(marks) { { ne: Library.NextEpisode -> newEpisodeFocus(marks, focused, ne) } }
    NewEpisodesRow(app, newEpisodes, marks, onCardFocus)
}

@Composable
private fun homeReminders(
    reminders: List<Library.Reminder>,
    playable: Map<String, Channel>,
    app: AppState,
    whose: String,
    focused: MutableState<HomeFocus>,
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
    playable: Map<String, Channel>,
    app: AppState,
    focused: MutableState<HomeFocus>,
) {
    // Keys join channel id and start time, so two reminders for one channel at the same start
    // would share a key, which Compose lazy lists reject.
    items(reminders, key = { reminderKey(it) }) { r ->
        val channel = playable[r.channelId]
        ProgramCard(
            ProgramCardItem(
                logo = channel?.logo,
                sourceInitials = channel?.name ?: r.channelId,
                title = r.title,
                whenLabel = Library.dayLabel(r.startMs) + " " + Library.clock(r.startMs),
            ),
            onFocus = { setHomeFocus(focused, HomeFocus.Reminder(r)) },
            onClick = { app.openReminder(r) },
        )
    }
}

@Composable
private fun homeOwnChannels(
    own: HomeRow,
    ownChannels: List<HomeOwnChannel>,
    inRecent: Boolean,
    app: AppState,
    starterSources: List<Source>,
    firstOwnChannelFocus: FocusRequester,
    focused: MutableState<HomeFocus>,
    channelMenu: MutableState<Triple<Source, Playlist, Channel>?>,
) {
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
                focused,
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
    set: List<Pair<Playlist, Channel>>,
    focused: MutableState<HomeFocus>,
    channelMenu: MutableState<Triple<Source, Playlist, Channel>?>,
    starterSources: List<Source>,
) {
    // Only the first card takes firstOwnChannelFocus, so focus can be moved onto this row from
    // outside. A long press opens the menu only when the playlist's source is found in the
    // catalog.
    itemsIndexed(ownChannels, key = { _, row -> row.key }) { ri, row ->
        ChannelCard(
            row.channel,
            highlight = !inRecent,
            focusRequester = if (ri == 0) firstOwnChannelFocus else null,
            onFocus = { setHomeFocus(focused, HomeFocus.Channel(row.playlist.id, row.channel.id)) },
            onClick = { app.openChannel(row.playlist, row.channel, set, starterSources) },
            onLongPress = {
                val source = app.catalog.sources.firstOrNull { it.id == row.playlist.sourceId }
                if (source != null) channelMenu.value = Triple(source, row.playlist, row.channel)
            },
        )
    }
}

private fun sportsCardKey(card: SportsHomeCard) = card.key

private fun LazyListScope.sportsRows(
    cards: List<SportsHomeCard>,
    app: AppState,
    sportsView: SportsView,
    nowSec: Long,
    heroGame: SportsGame?,
    focused: MutableState<HomeFocus>,
) {
    items(cards, key = { sportsCardKey(it) }) { card ->
        SportsCard(
            card,
            nowSec = nowSec,
            hero = heroGame,
            onFocus = { setHomeFocus(focused, HomeFocus.Sports(card)) },
            onOpen = { game -> openSport(app, sportsView, null, game, null) },
        )
    }
}

@Composable
private fun homeSports(
    app: AppState,
    sportsCards: List<SportsHomeCard>,
    sportsView: SportsView,
    heroGame: SportsGame?,
    whose: String,
    focused: MutableState<HomeFocus>,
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
private fun homeMyList(
    app: AppState,
    myList: List<VodItem>,
    marks: TogetherMarks,
    whose: String,
    focused: MutableState<HomeFocus>,
) {
    val listName = homeOf(whose, w.common.myList)
    // sourceFp is read when a card gains focus, not when the lambda is built.
    val focusMyList: (VodItem) -> Unit = remember(marks, app) {
        { item ->
            setHomeFocus(focused, HomeFocus.Title(item, marks.caption(item, app.catalog.sourceFp, null)))
        }
    }
    TitleRow(
        app, listName, myList, marks = marks,
        focusable = true, onItemFocus = focusMyList,
    )
}

// Focuses a title without a caption.
private fun titleFocus(focused: MutableState<HomeFocus>, item: VodItem) {
    setHomeFocus(focused, HomeFocus.Title(item, null))
}
