/*
 * Renders one library category as a header plus a poster grid, with titles read from the catalog's
 * per-category map and ordered by app.ordered. The grid state comes from app.places, so the page
 * can feed it to a scroll watcher that asks the catalog for the next page near the end. A
 * remembered focused item drives both the meta line under the header and, after each composition,
 * app.showcase. The header's toggle only writes the title order preference, and the label flips
 * between popular and playlist wording.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import tv.lorvizo.screens.compat.format
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

// MARK: - Grid

/** Shows one category of the library as a titled grid with a back button and a sort toggle. */
@Composable
internal fun CategoryPage(app: AppState, kind: VodKind, route: VodRoute.Category) {
    val loaded = app.catalog.vod.collectAsState()
    // Read so the page recomposes when paging, ratings or the store change.
    app.catalog.pages.collectAsState().value
    app.ratings.popular.collectAsState().value
    app.store.items
    // A category with no entry in the map yet yields an empty list, which shows the empty message
    // below.
    val movies = loaded.value[route.id].orEmpty()
    val titles = app.ordered(movies, kind)

    // The grid state is looked up under a step key that uses Page.Series for series and
    // Page.Movies for every other kind, together with the route.
    val grid = app.places.grid(app.stepKey(Step(if (kind == VodKind.Series) Page.Series else Page.Movies, route)))

    // Opens the category in the catalog.
    LaunchedEffect(route.id) { app.catalog.open(route.id) }
    // Watches whether the grid is within six items of its end.
    LaunchedEffect(grid, route.id) {
        // The pair includes the item count, so after a page arrives while still near the end the
        // value changes and loadMore fires again. With 40 items and index 34 last visible, 34 >=
        // 34 triggers it. An empty grid gives 0 >= -6, so it also triggers.
        snapshotFlow {
            val info = grid.layoutInfo
            ((info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 6) to info.totalItemsCount
        }.collect { (nearEnd, _) -> if (nearEnd) app.catalog.loadMore(route.id) }
    }

    val focused = remember { mutableStateOf<VodItem?>(null) }
    val menu = remember { mutableStateOf<VodItem?>(null) }
    // Runs after composition: the showcase follows the focused title, else the page's first.
    SideEffect { app.showcase = focused.value ?: titles.firstOrNull() }

    Column(Modifier.fillMaxSize().padding(start = 32.dp, top = 12.dp, end = 24.dp)) {
        Back { app.route(kind, null) }
        Row(verticalAlignment = Alignment.Bottom) {
            if (app.vodGroupsOpen) { HideGroupsIcon(app); Spacer(Modifier.width(6.dp)) }
            Txt(route.title, Hq.Type.largeTitle)
            // The pattern %,d asks for grouping separators, and the leading spaces set the count
            // apart from the title.
            val count = app.catalog.total(route.id)
            Txt("   ${w.library.titlesCount(count, format("%,d", count))}", Hq.Type.callout)
            Spacer(Modifier.weight(1f))
            // The label names the current order, and clicking stores the other one.
            PillButton(
                if (app.popularFirst) w.library.orderPopular else w.library.orderPlaylist,
                { app.prefs.titleOrder = if (app.popularFirst) "Playlist" else "Popular" },
                false,
            )
        }
        // A single space keeps this line's height when nothing is focused, so the grid does not
        // shift as focus arrives.
        Txt(focused.value?.metaLine() ?: " ", Hq.Type.callout, Modifier.padding(top = 4.dp, bottom = 10.dp))
        if (titles.isEmpty()) Message(w.common.nothingHereYet, w.library.categoryEmpty)
        else LazyVerticalGrid(
            columns = GridCells.Adaptive(POSTER), state = grid,
            contentPadding = PaddingValues(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Every poster shares the same focused and menu holders.
            items(titles) { item -> Poster(item, app, focused, menu) }
        }
    }
}

/** Holds a callback that sends focus to a grid. */
internal class GridFocus {
    /**
     * Stays null until something assigns it, so callers must handle the unset case.
     */
    var send: (() -> Unit)? = null
}

/** Holds a callback that scrolls a grid to a row. */
private class GridTop {
    var at: ((Int) -> Unit)? = null
}

/**
 * Nulls are dropped, and empty strings are dropped for every field except year. For example, year
 * 2019, duration "", rating "7.1" and no genre give "2019  ·  7.1". When nothing is left the
 * result is null.
 */
private fun VodItem.metaLine(): String? = listOfNotNull(
    year,
    duration?.takeIf(String::isNotEmpty),
    rating?.takeIf(String::isNotEmpty),
    genre?.takeIf(String::isNotEmpty),
).joinToString("  ·  ").ifEmpty { null }

@Composable
internal fun HideGroupsIcon(app: AppState) {
    // Clicking closes the groups panel, which removes this button, since the page shows it only
    // while vodGroupsOpen is true. focusedScale 1f keeps the 30 dp button from growing on focus.
    Button(
        onClick = { app.vodGroupsOpen = false },
        shape = Hq.Shapes.pill,
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent, focusedContainerColor = Hq.Colors.accent.copy(alpha = 0.55f),
            contentColor = Color.White, focusedContentColor = Color.White,
        ),
        scale = ButtonDefaults.scale(focusedScale = 1f),
        modifier = Modifier.size(30.dp),
    ) {
        Icon(Icons.AutoMirrored.Default.KeyboardArrowLeft, w.live.hideGroups, tint = Color.White)
    }
}
