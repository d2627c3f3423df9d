/*
 * Builds the lazy-list content of a hub screen. HubGrid stores the measured width in a file-level
 * variable and passes the content lambda to hubGridContent. hubSection gives each section a header
 * item and, unless its heading is among the shut rows, splits the tiles into rows plus optional
 * load-more and footer items. adultRows and searchRows run channel and title lists through
 * hubSection, and searchRows sizes posters from the stored width. The search-field helpers keep
 * TextEntry.open in step with focus.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.AdultHub
import tv.lorvizo.nav.PagedGrid
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodItem
import tv.lorvizo.words.W

/**
 * Written on each HubGrid composition and read by searchRows to size posters; it stays 0 until a
 * HubGrid has measured.
 */
private var hubWidth = 0f

private val GRID_GAP = 0f

@Composable
internal fun HubGrid(
    app: AppState, place: String,
    tile: Dp, tileHeight: Dp,
    content: LazyListScope.(cols: Int, tileWidth: Dp) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Stores the raw dp number, so later arithmetic on it works in dp.
        hubWidth = maxWidth.value
        hubGridContent(tile, place, app, content)
    }
}

internal fun <T> LazyListScope.hubSection(
    app: AppState,
    key: String,
    heading: String,
    count: String,
    tiles: List<T>,
    cols: Int,
    more: (() -> Unit)? = null,
    tail: PagedGrid.Tail = PagedGrid.Tail.None,
    tile: @Composable (T) -> Unit,
) {
    // A shut section still emits its header item but returns before any rows, load-more or footer
    // items.
    val hidden = heading in AdultHub.shutRows(app.prefs.adultHubShut)
    item(key = "h/$key") {
        hubSectionHeader(app, heading, hidden, count)
    }
    if (hidden) return
    // For example, 10 tiles with cols 4 give rows of 4, 4 and 2.
    val rows = tiles.chunked(cols)
    // The "more" item sits at PagedGrid's trigger row, ahead of the section's end.
    val mark = PagedGrid.triggerRow(rows.size)
    // The load-more item goes just before the row at index mark, so if mark is not below rows.size
    // it is never emitted.
    rows.forEachIndexed { index, row ->
        if (more != null && index == mark) item(key = "m/$key") {
            HubSectionEffect(tail, more)
        }
        // Keys include the section key, so row 0 of two sections never collides.
        item(key = "r/$key/$index") {
            HubSectionTileRow(row, tile)
        }
    }
    // The footer needs both a more callback and a tail other than None.
    if (more != null && tail != PagedGrid.Tail.None) {
        item(key = "t/$key") {
            HubSectionFooter(tail, more)
        }
    }
}

// Counts the search field in TextEntry's open sessions while it holds focus.
private fun searchFieldFocus(fieldFocused: MutableState<Boolean>, f: FocusState) {
    var focused by fieldFocused
    // Adjusts the counter only when the stored state changes, so repeated events with the same
    // focus value do not count twice.
    if (focused != f.isFocused) {
        focused = f.isFocused
        TextEntry.open += if (f.isFocused) 1 else -1
    }
}

/**
 * If the field leaves composition while still focused, this undoes its increment so TextEntry.open
 * does not stay raised.
 */
private fun DisposableEffectScope.searchFieldDispose(fieldFocused: MutableState<Boolean>): DisposableEffectResult =
    onDispose { if (fieldFocused.value) TextEntry.open -= 1 }

private fun searchFieldValue(app: AppState, it: String) {
    app.hubQuery = it
}

@Composable
private fun AdultChannel(
    app: AppState,
    row: AppState.HubChannels,
    tileWidth: Dp,
    item: SourceChannel,
) = HubChannelCard(app, row.entry, item, width = tileWidth)

internal fun LazyListScope.adultRows(
    app: AppState, rows: List<AppState.HubChannels>,
    cols: Int, tileWidth: Dp,
) {
    // The key joins entry id and heading, so equal headings from different entries stay distinct
    // sections.
    rows.forEach { row ->
        hubSection(
            app, row.entry.id + "/" + row.heading, row.heading,
            row.channels.size.toString(), row.channels, cols,
        ) { item ->
            AdultChannel(app, row, tileWidth, item)
        }
    }
}

internal fun LazyListScope.searchRows(
    app: AppState, channels: List<Pair<PlaylistEntry, SourceChannel>>,
    films: List<Pair<PlaylistEntry, VodItem>>, shows: List<Pair<PlaylistEntry, VodItem>>,
    cols: Int, tileWidth: Dp,
) {
    if (channels.isNotEmpty()) hubSection(
        app, "search/live", W.common.liveTv, channels.size.toString(), channels, cols,
    ) { (e, c) -> HubChannelCard(app, e, c, channels, tileWidth) }
    // With GRID_GAP at 0, a hubWidth of 1200 and 6 columns give 200 dp posters.
    val width = AdultHub.columns(hubWidth, POSTER, GRID_GAP)
    val poster = ((hubWidth - GRID_GAP * (width - 1)) / width).dp
    if (films.isNotEmpty()) hubSection(
        app, "search/films", W.common.movies, films.size.toString(), films, width,
    ) { (e, item) -> HubPoster(app, e, item, "", poster) }
    if (shows.isNotEmpty()) hubSection(
        app, "search/series", W.common.series, shows.size.toString(), shows, width,
    ) { (e, item) -> HubPoster(app, e, item, "", poster, app.hubEpisodeHits(e, item)) }
}

// Opens the title, first moving to the season and episode of the first hit if there is one.
internal fun pickUp(app: AppState, entry: PlaylistEntry, item: VodItem, episodes: List<AppState.HubEp>) {
    // Only the first hit sets the season and the episode focus, and that happens before the title
    // opens.
    val ep = episodes.firstOrNull()
    if (ep != null) {
        app.places.season(item.id, ep.season.id)
        app.hubEpisodeFocus = ep.episode.id
    }
    app.openHubTitle(entry, item)
}

private fun posterMinutes(it: Int): String = W.library.minutes(it)

/**
 * Shows the heading text after " · " under the poster; a heading without that separator is shown
 * whole.
 */
@Composable
internal fun TitleRowPoster(
    app: AppState,
    row: AppState.HubTitles,
    posterWidth: Dp,
    item: VodItem,
) = HubPoster(app, row.entry, item, row.heading.substringAfter(" · "), posterWidth)
