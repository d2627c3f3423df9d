package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.nav.PagedGrid
import tv.lorvizo.words.w

// Gap between tiles in a row and below each row.
private val GRID_GAP = 0.dp

/** Runs the section's paging effect whenever the tail changes. */
@Composable
internal fun LazyItemScope.HubSectionEffect(tail: PagedGrid.Tail, more: () -> Unit) {
    // Keyed on tail, so each change of tail cancels the running effect and starts a new one;
    // recomposing with the same tail leaves it running.
    LaunchedEffect(tail) { hubSectionLoop(tail, more) }
    Spacer(Modifier.height(1.dp)) // gives the item a size
}

/** Renders one row of tiles. */
@Composable
internal fun <T> LazyItemScope.HubSectionTileRow(rowTiles: List<T>, tile: @Composable (T) -> Unit) {
    // The bottom padding and spacedBy share GRID_GAP, so gaps between rows match gaps between
    // tiles.
    Row(
        Modifier.fillMaxWidth().padding(bottom = GRID_GAP),
        horizontalArrangement = Arrangement.spacedBy(GRID_GAP),
    ) {
        for (item in rowTiles) tile(item)
    }
}

/** Footer shown while more items load: a spinner, or a retry pill after a failure. */
@Composable
internal fun LazyItemScope.HubSectionFooter(tail: PagedGrid.Tail, more: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only Failed shows the retry pill; every other tail value shows the spinner.
        if (tail == PagedGrid.Tail.Failed) {
            Txt(w.library.couldntLoadMore, Hq.Type.body)
            Spacer(Modifier.width(12.dp))
            PillButton(w.common.tryAgain, { more() }, primary = false)
        } else {
            LoadingMark(18.dp)
            // The two leading spaces stand in for a spacer between the spinner and the text.
            Txt("  ${w.library.loadingMore}", Hq.Type.body)
        }
    }
}
