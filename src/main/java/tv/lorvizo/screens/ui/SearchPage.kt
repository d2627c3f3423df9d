/*
 * Searches the playlists in scope for a typed query and shows what matched. searchPage trims the
 * query, then for each scoped playlist whose catalog is loaded it matches lineup channels by name
 * or exact number and guide programmes that have not ended by title, folds repeat airings into one
 * hit with a count, and adds on-demand titles from searchAll. SearchPage runs it again 250 ms
 * after the query, scope, or the shown playlist's state, guide or titles change. It then shows
 * recent searches, a loading mark, a nothing-found line or the Found list. In Found, titles come
 * first, then channels, then programmes split into on now and coming up.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

/** What a search found: channels by name or number, programmes by title, titles on demand. */
internal class SearchResults(
    val channels: List<Pair<PlaylistEntry, SourceChannel>> = emptyList(),
    /** Each programme's next airing, with how many more airings follow it. */
    val programmes: List<Pair<Hit, Int>> = emptyList(),
    val titles: List<Pair<PlaylistEntry, Catalog.Hit>> = emptyList(),
) {
    /**
     * True only when all three lists are empty; SearchPage uses it to choose between the loading
     * mark, the nothing-found line and the results.
     */
    val empty get() = channels.isEmpty() && programmes.isEmpty() && titles.isEmpty()
}

/** Searches the playlists in scope ([AppState.scoped]) for [q]; a query under two letters finds nothing. */
internal suspend fun searchPage(app: AppState, q: String, nowS: Long = nowMillis() / 1000): SearchResults {
    // Trimming comes first, so "  ab " counts as two letters, and the trimmed text is what gets
    // matched and handed to searchAll.
    val query = q.trim()
    // A blank or one-letter query returns the empty default and reads no catalog.
    if (query.length < 2) return SearchResults()
    val channels = mutableListOf<Pair<PlaylistEntry, SourceChannel>>()
    val airings = mutableListOf<Hit>()
    for (entry in app.scoped) {
        // A playlist without a catalog is skipped rather than awaited; the page's effect runs the
        // search again when the shown catalog's state moves on.
        val catalog = app.catalogOf(entry) ?: continue
        // The lineup leaves out what is hidden, locked shut or kept from this profile.
        val shown = app.lineupOf(catalog, "@all").channels
        // Names match as a case-insensitive substring, but numbers must equal the query text
        // exactly, so "10" finds channel 10 and not 101.
        shown.filterTo(mutableListOf()) { it.name.contains(query, ignoreCase = true) || it.number.toString() == query }
            .mapTo(channels) { entry to it }
        // The guide is read once per playlist as a map keyed by channel id; a channel with no
        // entry contributes no airings.
        val guide = catalog.guide.value
        // stop > nowS keeps programmes still airing or yet to come; one that stopped exactly at
        // nowS is dropped.
        for (c in shown) guide[c.id].orEmpty()
            .filter { it.stop > nowS && it.title.contains(query, ignoreCase = true) }
            .mapTo(airings) { Hit(entry, c, it) }
    }
    // Airings group by playlist, channel and exact title, so one title on two channels stays two
    // hits. Each group keeps its earliest airing and the count of the rest: airings at 18:00,
    // 20:00 and 22:00 become the 18:00 hit paired with 2. The groups are then ordered by that
    // start.
    val programmes = airings.groupBy { Triple(it.e.id, it.c.id, it.p.title) }.values
        .map { same -> same.minBy { it.p.start } to same.size - 1 }
        .sortedBy { it.first.p.start }
    // Channels keep playlist order and then lineup order; only programmes are re-sorted.
    return SearchResults(channels, programmes, searchAll(app, query))
}

/**
 * The Search page: the query field, the recent searches while it is empty, then the channels,
 * the programmes and the titles on demand that match. A channel plays from the results
 * ([AppState.playFromResults]), the rest of the list kept for zapping.
 */
@Composable
fun SearchPage(app: AppState) {
    val focus = remember { FocusRequester() }
    // results and searched live in remember, so they last across recompositions but start over
    // each time the page enters composition.
    var results by remember { mutableStateOf(SearchResults()) }
    // The query the results are for; until they come, the page says it is looking.
    var searched by remember { mutableStateOf("") }
    val query = app.query
    // What the playlist on show has loaded so far: a search runs again as more comes in.
    val state by app.catalog.state.collectAsState()
    val guide by app.catalog.guide.collectAsState()
    val titles by app.catalog.vod.collectAsState()
    // Focus goes to the field once on entry, and any exception from requestFocus is swallowed
    // rather than crashing the page.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    DisposableEffect(app) { SearchFocusReset(app) }
    // A short pause after each key, so a search runs once typing stops.
    LaunchedEffect(query, state, guide, titles, app.scoped) {
        // A change to any key cancels the running effect, whether it is in this delay or in the
        // search. Typing "news" quickly therefore runs a single search, and a slower search cannot
        // overwrite a newer one.
        delay(250)
        results = searchPage(app, query)
        // searched is set after results. Until a search for the current query finishes, empty
        // results show the loading mark, while earlier non-empty results stay on screen.
        searched = query
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SearchField(app, focus)
        when {
            query.isBlank() -> RecentSearches(app)
            results.empty && searched != query -> LoadingMark()
            // Reached only once a search for this exact query has come back empty.
            results.empty -> Txt(w.library.nothingFoundFor(query.trim()), Hq.Type.callout, color = Hq.Colors.textTertiary)
            else -> Found(app, results)
        }
    }
}

@Composable
private fun SearchField(app: AppState, focus: FocusRequester) {
    Row(
        Modifier.widthIn(max = 560.dp).fillMaxWidth().clip(Hq.Shapes.control).background(Hq.Colors.surface)
            .border(1.dp, Hq.Colors.hairline, Hq.Shapes.control).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, 18.dp, Hq.Colors.textTertiary)
        Box(Modifier.weight(1f)) {
            // The placeholder shares the Box with the field and shows only while app.query is
            // empty. Because the text lives in app state, a clear from Close or a recent search
            // updates it at once.
            if (app.query.isEmpty()) Txt(w.live.channelNameOrNumber, Hq.Type.body, color = Hq.Colors.textTertiary)
            BasicTextField(
                app.query,
                { app.query = it },
                Modifier.fillMaxWidth().testTag("search-field").focusRequester(focus).hinted(null)
                    .onFocusChanged { app.searchFieldFocused = it.isFocused }
                    .onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // The preview handler sees keys before the text field does, and returning
                        // true consumes them. Only KeyDown is handled, so key-ups pass through.
                        when (e.key) {
                            // Return keeps what was searched for among the recent searches.
                            Key.Enter, Key.NumPadEnter -> { app.rememberSearch(app.query); true }
                            // Escape is consumed only when it clears text; on an empty field it
                            // returns false and travels on to outer handlers.
                            Key.Escape -> if (app.query.isNotEmpty()) { app.query = ""; true } else false
                            else -> false
                        }
                    },
                textStyle = Hq.Type.body.copy(color = Hq.Colors.textPrimary),
                singleLine = true,
                cursorBrush = SolidColor(Hq.Colors.accent),
            )
        }
        // The clear button is shown only while there is text to clear.
        if (app.query.isNotEmpty()) IconButton(Icons.Rounded.Close, w.library.clear, { app.query = "" }, 20.dp)
    }
}

@Composable
private fun RecentSearches(app: AppState) {
    val recent = app.prefs.recentSearches
    // With no history, a blank query shows the field alone.
    if (recent.isEmpty()) return
    Column(Modifier.widthIn(max = 560.dp)) {
        // Picking a recent search only sets the query; the keyed effect in SearchPage then runs
        // the search.
        for (q in recent) ListRow(onClick = { app.query = q }) {
            Icon(Icons.Rounded.History, 16.dp, Hq.Colors.textTertiary)
            Txt(q, Hq.Type.body)
        }
    }
}

@Composable
private fun Found(app: AppState, results: SearchResults) {
    // tagged is true with more than one playlist in scope and is passed to each row builder.
    val tagged = app.scoped.size > 1
    val channels = results.channels
    val programmes = results.programmes
    val titles = results.titles
    val channelRow = SearchPageInnerItemContent(channels, channels, app, tagged)
    val programmeRow = SearchPageItemContent(programmes, app, tagged)
    val menu = remember { mutableStateOf<Pair<String, IntOffset>?>(null) }
    // Acting on a title stores the current query among recent searches; both callback arguments
    // are ignored.
    val titleCard = OnDemandRowItem(titles, { _, _ -> app.rememberSearch(app.query) }, app, tagged, TogetherMarks(app), menu)
    LazyColumn(Modifier.fillMaxSize().testTag("search-results"), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (titles.isNotEmpty()) {
            item(key = "titles-head") { SectionHeader(w.window.onDemand) }
            item(key = "titles") {
                LazyRow(Modifier.testTag("search-titles"), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The key joins playlist id, item kind and item id, so the same item in two
                    // playlists, or one id used by two kinds, still gets distinct keys.
                    items(titles.size, key = { "${titles[it].first.id}/${titles[it].second.item.kind}/${titles[it].second.item.id}" }) { i ->
                        titleCard(this, i)
                    }
                }
            }
        }
        if (channels.isNotEmpty()) {
            item(key = "channels-head") { SectionHeader(w.common.channels) }
            // The "c/" and "p/" prefixes keep channel and programme keys from colliding in the
            // same LazyColumn.
            items(channels.size, key = { "c/${channels[it].first.id}/${channels[it].second.id}" }) { i -> channelRow(this, i) }
        }
        // In order of start, so what is on now comes first, under its own heading.
        val on = programmes.count { it.first.p.start <= nowMillis() / 1000 }
        val programmeKey = { i: Int -> programmes[i].first.let { "p/${it.e.id}/${it.c.id}/${it.p.start}" } }
        if (on > 0) item(key = "on-now-head") { SectionHeader(w.common.onNow) }
        // With 5 programmes of which 2 have started, entries 0 and 1 go under On now, and the next
        // block maps its items 0 to 2 onto entries 2 to 4.
        items(on, key = programmeKey) { i -> programmeRow(this, i) }
        if (programmes.size > on) {
            item(key = "programmes-head") { SectionHeader(w.common.comingUp) }
            items(programmes.size - on, key = { i -> programmeKey(on + i) }) { i -> programmeRow(this, on + i) }
        }
    }
}
