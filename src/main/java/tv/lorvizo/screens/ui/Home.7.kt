package tv.lorvizo.screens.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import tv.lorvizo.home.HomeStart
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.ratings.Top10
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.StandIn
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.W

val SHOWCASE_HEIGHT = 420.dp
val SHOWCASE_COMPACT = 300.dp
val POSTER = 166.dp

// Start label for a time in epoch seconds: on now, in minutes within the
// hour, in hours within six hours, otherwise just "coming up".
fun whenItStarts(start: Long, now: Long = nowMillis() / 1_000): String = when {
    // A start equal to the current second already counts as on now.
    start <= now -> W.common.onNow
    // Rounds up to whole minutes, so any future start under an hour reads at least one minute: 61
    // seconds away gives (61 + 59) / 60 = 2.
    start - now < 3_600 -> W.home.inMinutes((start - now + 59) / 60)
    // Rounds to the nearest hour, with the half hour rounding down: 5400 s gives 7199 / 3600 = 1,
    // and 5401 s gives 2. Results stay within 1 to 6.
    start - now < 21_600 -> W.home.inHours((start - now + 1_799) / 3_600)
    else -> W.common.comingUp
}

// The showcase shrinks when the stand-in art decides the item is compact.
fun heroHeight(item: VodItem): Dp =
    if (StandIn.heroCompact(item.backdrop, item.description)) SHOWCASE_COMPACT else SHOWCASE_HEIGHT

@Composable
fun Home(
    app: AppState,
    sports: SportsView,
    marks: TogetherMarks,
    modifier: Modifier = Modifier,
) {
    val state by app.catalog.state.collectAsState()
    val guide by app.catalog.guide.collectAsState()
    var starters by remember { mutableStateOf(HomeStart.View(emptyList(), HomeStart.Size(emptyList()))) }
    var pickMenu by remember { mutableStateOf<IntOffset?>(null) }
    val vodLoaded by app.catalog.vodLoaded.collectAsState()
    val popularLists by app.popularLists.collectAsState()

    // "title · whose" when there is an owner, otherwise the bare title.
    fun of(whose: String?, title: String) = whose?.let { "$title \u00b7 $it" } ?: title

    val cards = app.library.continuing
    val newOnes = app.library.newOnes
    // Caption under a continue-watching card: the together mark if any, else the plain subtitle.
    val cwLine = remember(marks) {
        { p: Library.Place -> marks.caption(p.item, p.fp, continueSubtitle(p)) ?: continueSubtitle(p) }
    }

    // Popular titles of one kind among loaded, visible categories and allowed ratings.
    fun chart(kind: VodKind): List<Top10.Place<VodItem>> {
        // With no popular list for this kind, the chart is empty.
        val list = popularLists[kind] ?: return emptyList()
        val out = app.adultOut
        // Adult categories are dropped before their items are looked up. Categories not yet loaded
        // add nothing.
        val shown = app.catalog.categoriesOf(kind)
            .filter { !(out && app.adultCategory(it.id)) }
            .flatMap { vodLoaded[it.id] ?: emptyList() }
            .filter { app.limits.shows(it.censored) }
        return Top10.pick(shown, list, { it.isSeries != (kind == VodKind.Series) }, TitleRatings.Companion::titleKey)
    }

    val because by app.because.collectAsState()
    var focused by remember { mutableStateOf(HomeFocus.NONE) }
    var menu by remember { mutableStateOf<Pair<Library.Place, IntOffset>?>(null) }
    var channelMenu by remember { mutableStateOf<Triple<SourceChannel, Boolean, IntOffset>?>(null) }
    // Games that have a channel to watch them on.
    val onAir = remember(sports) { sports.games.filter { sports.channel(it) != null } }
    var heroMenu by remember { mutableStateOf<IntOffset?>(null) }

    LazyColumn(modifier) {
        if (cards.isNotEmpty()) {
            item(key = "continue") {
                Column {
                    RowTitle(W.common.continueWatching)
                    SideRow {
                        // Keys must be unique within the row, because the lazy list rejects
                        // duplicates. They let focus and item state follow a card when the list
                        // reorders.
                        items(cards, key = { it.key }) { place ->
                            ContinueCard(
                                place = place,
                                line = cwLine(place),
                                marks = marks,
                                app = app,
                                isNew = place.key in newOnes,
                                onMenu = { menu = place to it },
                                onFocus = { focused = HomeFocus.CONTINUE },
                            )
                        }
                    }
                }
            }
        }
        // The showcase row exists only while the catalog state has a hero.
        state.hero?.let { hero ->
            item(key = "hero") {
                // Animates between the full and compact heights when the hero changes.
                val heroH by animateDpAsState(heroHeight(hero))
                Showcase(hero, Modifier.height(heroH), onMenu = { heroMenu = it })
            }
        }
    }
}

@Composable
fun EditHomePanel(app: AppState, onDone: () -> Unit) {
    Column {
        // The drag state is shared by all entries, so only the entry whose id matches dragging is
        // shifted. dragged adds up the deltas until the drop resets it.
        var dragging by remember { mutableStateOf<String?>(null) }
        var dragged by remember { mutableStateOf(0f) }
        app.homeOrder.forEach { id ->
            Column {
                // This state is held per entry by its place in the loop, not by its id.
                var moveMenu by remember { mutableStateOf(false) }
                HomeRowEntry(
                    id = id,
                    offsetY = if (dragging == id) dragged else 0f,
                    onDrag = { dragging = id; dragged += it },
                    onDrop = { dragging = null; dragged = 0f },
                    onMove = { moveMenu = true },
                )
                if (moveMenu) MoveMenu(id, app, onDismiss = { moveMenu = false })
            }
        }
    }
}

@Composable
fun HomeChannelMenu(
    channel: SourceChannel,
    favorite: Boolean,
    at: IntOffset,
    app: AppState,
    onDismiss: () -> Unit,
) {
    Popup(offset = at, onDismissRequest = onDismiss) {
        // Runs the action, then closes the menu.
        fun done(action: () -> Unit): () -> Unit = {
            action()
            onDismiss()
        }
        // The action runs before the menu is dismissed.
        MenuItem(
            if (favorite) W.home.unfavorite else W.home.favorite,
            done { app.toggleFavorite(channel) },
        )
    }
}

@Composable
fun TitleRow(title: String, items: List<VodItem>, app: AppState) {
    var menu by remember { mutableStateOf<Pair<VodItem, IntOffset>?>(null) }
    var onlyTogether by remember { mutableStateOf(false) }
    RowTitle(title)
    SideRow {
        items(items) { item ->
            Tile(item, POSTER, onClick = { app.open(item) })
        }
    }
}

@Composable
fun Tile(item: VodItem, width: Dp, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interaction = remember { MutableInteractionSource() }
    val focus by interaction.collectIsFocusedAsState()
    var pointer by remember { mutableStateOf(Offset.Zero) }
    Poster(
        item = item,
        width = width,
        focused = focus,
        interaction = interaction,
        onPointer = { pointer = it },
        onClick = onClick,
        modifier = modifier,
    )
}
