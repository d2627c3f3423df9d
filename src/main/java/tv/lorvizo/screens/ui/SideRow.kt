/*
 * Wraps a LazyRow with fixed spacing and end padding and, when onNearEnd is given, watches its
 * layout so callers can load more items near the end.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.dp

// A horizontally scrolling row that calls onNearEnd once the last visible item
// is within three items of the end of the list.
@Composable
fun SideRow(
    onNearEnd: (() -> Unit)? = null,
    state: LazyListState? = null,
    content: LazyListScope.() -> Unit,
) {
    // A caller-supplied state lets the caller read or drive scrolling.
    val listState = state ?: rememberLazyListState()
    if (onNearEnd != null) {
        LaunchedEffect(listState) {
            // Equal pairs are skipped, so the count in the pair lets onNearEnd fire again after
            // items are appended.
            snapshotFlow {
                val li = listState.layoutInfo
                // With 10 items and index 7 last visible, 7 >= 7 is near; an empty list is near
                // too (0 >= -3).
                val last = li.visibleItemsInfo.lastOrNull()?.index ?: 0
                (last >= li.totalItemsCount - 3) to li.totalItemsCount
            }.collect { (near, _) -> if (near) onNearEnd() }
        }
    }
    Box {
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(end = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}
