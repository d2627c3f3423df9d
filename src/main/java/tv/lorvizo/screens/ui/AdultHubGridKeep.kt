package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

/** Keeps the grid's scroll position for [place] every time it changes. */
internal suspend fun adultHubGridKeep(state: LazyListState, app: AppState, place: String) {
    // snapshotFlow emits only when the pair changes; collect suspends until the coroutine is
    // cancelled.
    snapshotFlow { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset }
        .collect(AdultHubGridCollector(app, place))
}
