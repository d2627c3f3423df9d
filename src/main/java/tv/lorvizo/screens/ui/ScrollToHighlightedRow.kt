package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyListState

// Scrolls so the highlighted row sits a few rows below the top when it is hidden, clipped or last visible.
internal suspend fun scrollToHighlightedRow(
    rows: List<AppState.LiveRow>,
    listState: LazyListState,
    app: AppState
) {
    val idx = rows.indexOfFirst { app.isHighlighted(it) }
    if (idx >= 0) {
        val vis = listState.layoutInfo.visibleItemsInfo
        // A negative offset means the row is clipped above the viewport.
        if (vis.none { it.index == idx && it.offset >= 0 } || vis.lastOrNull()?.index == idx) {
            // Highlight at index 1 scrolls to 0, not -2.
            listState.animateScrollToItem((idx - 3).coerceAtLeast(0))
        }
    }
}
