package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hint
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

// The rows of the Home page that HomeRowsContent.kt doesn't hold, and the small actions its item contents use.

/** "title · whose" when the row names the playlist it comes from, otherwise the bare title. */
internal fun homeOf(whose: String?, title: String) = whose?.let { "$title \u00b7 $it" } ?: title

internal fun setHomeFocus(focused: (HomeFocus) -> Unit, focus: HomeFocus) = focused(focus)

/** A continue card's line: the together caption while the title is shared, else how far it got. */
internal fun TogetherMarks.title(p: Library.Place): String =
    caption(p.item, p.fp, continueSubtitle(p)) ?: continueSubtitle(p).orEmpty()

@Composable
internal fun ContinueRow(
    app: AppState,
    cards: List<Library.Place>,
    newOnes: Set<String>,
    cwLine: (Library.Place) -> String?,
    marks: TogetherMarks,
    onMenu: (Library.Place) -> Unit,
    onFocus: (HomeFocus) -> Unit,
) {
    // The row keeps which card's menu is open; the page hears of each menu opened.
    val menu = remember { mutableStateOf<Pair<Library.Place, IntOffset>?>(null) }
    LaunchedEffect(menu.value) { menu.value?.let { onMenu(it.first) } }
    RowTitle(w.common.continueWatching)
    SideRow {
        // Keys must be unique within the row, because the lazy list rejects duplicates. They let
        // focus and item state follow a card when the list reorders.
        // The item class is called inside a real lambda: handed over itself it has no plain invoke.
        val card = HomeItemContent(cards, cwLine, marks, app, newOnes, menu, onFocus)
        items(
            cards.size,
            key = { cards[it].key },
            contentType = { HomeItemsDefaultContentType(cards[it]) },
        ) { i -> card(this, i) }
    }
}

internal fun keptRowsOpen(app: AppState, p: Library.Place): () -> Unit = { app.resume(p) }

internal fun keptRowsMenu(p: Library.Place, menu: MutableState<Pair<Library.Place, IntOffset>?>): (IntOffset) -> Unit =
    { menu.value = p to it }

internal fun keptRowsFocus(p: Library.Place, cwLine: (Library.Place) -> String?, focused: (HomeFocus) -> Unit): () -> Unit =
    { focused(HomeFocus.Title(p.item, cwLine(p))) }

internal fun <T> keptRowsMenuDismiss(menu: MutableState<T?>): () -> Unit = { menu.value = null }

/** Channels on now from the playlists, while the viewer has none of their own. */
@Composable
internal fun StarterOnNowRow(
    app: AppState,
    channels: List<Pair<HomeChannelGroup, SourceChannel>>,
    starterSources: List<Pair<tv.lorvizo.screens.data.PlaylistEntry, tv.lorvizo.screens.data.Catalog>>,
    onFocus: (HomeFocus) -> Unit,
    onMenu: (SourceChannel) -> Unit,
) {
    val channelMenu = remember { mutableStateOf<Triple<SourceChannel, HomeChannelGroup, IntOffset>?>(null) }
    LaunchedEffect(channelMenu.value) { channelMenu.value?.let { onMenu(it.first) } }
    RowTitle(w.common.onNow)
    // The item class is called inside a real lambda: handed over itself it has no plain invoke.
    val tile = HomeChannelItemContent(channels, app, channels, onFocus, channelMenu, starterSources)
    SideRow {
        items(
            channels.size,
            HomeChannelItemsKey({ (g, c) -> g.channelKey(c) }, channels),
            HomeChannelItemsContentType(HomeChannelItemsNullType, channels),
        ) { i -> tile(this, i) }
    }
}

/** Plays [c] of [g] with the row's channels as the set to zap through. */
internal fun AppState.openChannelAction(
    set: List<Pair<HomeChannelGroup, SourceChannel>>,
    g: HomeChannelGroup,
    c: SourceChannel,
): () -> Unit = PlayHomeResults(
    this,
    set.map { it.first.entry to it.second },
    set.indexOfFirst { it.first.key == g.key && it.second.id == c.id },
)

internal fun SourceChannel.focusChannelAction(g: HomeChannelGroup, focused: (HomeFocus) -> Unit): () -> Unit =
    { focused(HomeFocus.Channel(this, g.catalog)) }

/** Opens the channel's menu at the press, or closes it when it is already open for this channel. */
internal fun SourceChannel.channelMenuToggleAction(
    app: AppState,
    g: HomeChannelGroup,
    channelMenu: MutableState<Triple<SourceChannel, HomeChannelGroup, IntOffset>?>,
): (IntOffset) -> Unit = { at ->
    // The menu acts on the browsed playlist, so only its channels open one.
    channelMenu.value = if (channelMenu.value?.first?.id == id) null else Triple(this, g, at).takeIf { app.catalog === g.catalog }
}

internal fun <T> MutableState<T?>.channelMenuDismissAction(): () -> Unit = { value = null }

/**
 * The offer to pick channels for Home: opens the picker; its menu ([menuAt]) can put the offer away
 * for [homeOwner], after which [onDone] asks Home to start again.
 */
@Composable
internal fun StarterPickRow(
    app: AppState,
    homeOwner: String,
    menuAt: IntOffset?,
    onMenu: (IntOffset?) -> Unit,
    onDone: () -> Unit,
) {
    Box(Modifier.padding(bottom = 16.dp)) {
        Tile(
            onClick = app::openHomePicker,
            width = 420.dp,
            height = 84.dp,
            onMenu = onMenu,
            hint = Hint(w.home.pickYourChannels, w.controls.more),
        ) {
            Txt(w.home.pickYourChannels, Hq.Type.headline)
            Txt(w.home.pickYourChannelsDetail, Hq.Type.caption, lines = 2)
        }
        menuAt?.let { at ->
            HqMenu(at = at, onDismiss = { onMenu(null) }) {
                MenuItem(w.home.pickYourChannels, action = { onMenu(null); app.openHomePicker() })
                MenuItem(w.common.later, action = {
                    onMenu(null)
                    // Put away only for the profile the offer was made to.
                    if (app.account.profileId == homeOwner) app.prefs.homePickDismissed = true
                    onDone()
                })
            }
        }
    }
}

@Composable
internal fun PopularRow(app: AppState, popular: List<VodItem>, whose: String?, onFocus: (HomeFocus) -> Unit) =
    TitleRow(app, homeOf(whose, w.library.whatsPopular), popular) { titleFocus(onFocus, it) }

@Composable
internal fun Top10Row(app: AppState, top10: List<VodItem>, onFocus: (HomeFocus) -> Unit) =
    TitleRow(app, w.home.top10, top10, ranked = true) { titleFocus(onFocus, it) }

@Composable
internal fun BecauseRow(app: AppState, watched: String, items: List<VodItem>, onFocus: (HomeFocus) -> Unit) =
    TitleRow(app, w.home.becauseYouWatched(watched), items) { titleFocus(onFocus, it) }

/** The newest titles of one kind, from [category]: the first of that kind with loaded titles. */
@Composable
internal fun NewestRow(
    app: AppState,
    category: VodCategory,
    items: List<VodItem>,
    whose: String?,
    onFocus: (HomeFocus) -> Unit,
) {
    val shows = items.firstOrNull()?.kind == VodKind.Series
    TitleRow(app, homeOf(whose, if (shows) w.home.newestShows else w.home.newestMovies), items, trailing = category.title) {
        titleFocus(onFocus, it)
    }
}
