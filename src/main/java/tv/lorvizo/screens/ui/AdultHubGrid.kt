/*
 * Builds the adult hub's scrolling grid of collapsible title sections. hubGridContent measures the
 * available width, stores it in hubWidth, restores the saved scroll position for its place, and
 * passes a column count and poster width to its content lambda. hubTitleRows reads hubWidth to
 * size its own posters and turns each title row into a section, with paging for partly loaded
 * categories. hubSectionHeader draws the header that opens or shuts a section through prefs.
 * hubWidth must be written by hubGridContent before hubTitleRows runs, or hubTitleRows sizes
 * against 0f.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lorvizo.nav.PagedGrid
import tv.lorvizo.screens.compat.format

internal fun LazyListScope.hubTitleRows(
    rows: List<AppState.HubTitles>,
    app: AppState,
    failed: Set<String>,
) {
    // The column count comes from the same arithmetic the grid uses to lay
    // the rows out.
    val cols = tv.lorvizo.lineup.AdultHub.columns(hubWidth, POSTER, GRID_GAP)
    // The row's width is split evenly across the columns: with a width of 1200 and 4 columns, w is
    // 1200 / 4 = 300dp, because the gap is zero.
    val w = ((hubWidth - (GRID_GAP * (cols - 1))) / cols).dp
    for (row in rows) {
        // Paging applies only to a whole category that is still short of its total. With 40 of 120
        // titles loaded it is on; with 120 of 120 there is no loader and no tail.
        val whole = row.wholeCategory && row.titles.size < row.total
        val catalog = app.catalogOf(row.entry)
        hubSection(
            key = "${row.entry.id}/${row.categoryId}/${row.heading}",
            app = app,
            heading = row.heading,
            count = if (row.total > row.titles.size) "%,d".format(row.total) else "${row.titles.size}",
            tiles = row.titles,
            cols = cols,
            // Page in more of a whole category that isn't complete yet.
            more = if (whole) {
                { catalog?.loadMore(row.categoryId) }
            } else {
                null
            },
            tail =
                if (whole) {
                    // The tail state comes from the loaded count, the total, and whether this
                    // category id is in failed.
                    PagedGrid.tail(row.titles.size, row.total, row.categoryId in failed)
                } else {
                    PagedGrid.Tail.None
                },
        ) { item ->
            TitleRowPoster(app, row, w, item)
        }
    }
}

/**
 * With a zero gap, the gap terms in the width arithmetic drop out.
 */
private val GRID_GAP = 0f

/**
 * Width of the hub's grid, written during composition and read by the
 * sections to size their posters.
 */
private var hubWidth: Float = 0f

@Composable
internal fun BoxWithConstraintsScope.hubGridContent(
    tile: Dp,
    place: String,
    app: AppState,
    content: (LazyListScope, Int, Dp) -> Unit,
) {
    // Columns here come from the tile size passed in, while hubTitleRows uses POSTER.
    val cols = tv.lorvizo.lineup.AdultHub.columns(maxWidth.value, tile.value, GRID_GAP)
    // Sections read this width to size their posters.
    hubWidth = maxWidth.value
    val w = ((maxWidth.value - (GRID_GAP * (cols - 1))) / cols).dp
    // Keyed on the place: a saved place restores the scroll position.
    val state = remember(place) { app.playSet.placeOf(place)?.let { LazyListState(it.index, it.offset) } ?: LazyListState() }
    // When playSet.placed emits this place, the saved index and offset are read again and applied.
    // A restore that arrives after the list is built still scrolls it. The effect restarts
    // whenever the state or the place changes.
    LaunchedEffect(state, place) {
        app.playSet.placed.collect { echoed -> if (echoed == place) app.playSet.placeOf(place)?.let { state.scrollToItem(it.index, it.offset) } }
    }
    LaunchedEffect(state, place) { adultHubGridKeep(state, app, place) }
    LazyColumn(Modifier.fillMaxSize(), state = state) {
        // The trailing spacer is added after the caller's items, so it always comes last.
        content(this, cols, w)
        // Trailing space below the last section.
        item { Spacer(Modifier.height(96.dp)) }
    }
}

/**
 * The section header as a collapse toggle: chevron, heading, and the count.
 */
@Composable
internal fun LazyItemScope.hubSectionHeader(
    app: AppState,
    heading: String,
    shut: Boolean,
    count: String,
) {
    // The toggle is remembered per app and heading. It replaces adultHubShut with AdultHub.toggled
    // of the current value and this heading, so shut state is keyed by heading text and kept in
    // prefs.
    val toggle = remember(app, heading) { { app.prefs.adultHubShut = tv.lorvizo.lineup.AdultHub.toggled(app.prefs.adultHubShut, heading) } }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = toggle)
            .padding(
                start = 2.dp,
                top = 14.dp,
                bottom = 8.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron points right when the section is shut and down when it is open.
        Icon(
            if (shut) Icons.AutoMirrored.Rounded.KeyboardArrowRight else Icons.Rounded.ExpandMore,
            20.dp,
        )
        Spacer(Modifier.width(6.dp))
        Txt(heading, Hq.Type.headline)
        Txt("  $count", Hq.Type.caption)
    }
}
