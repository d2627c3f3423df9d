package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.source.VodItem

@Composable
fun TitleRow(
    app: AppState, title: String, items: List<VodItem>, trailing: String? = null,
    seeAll: (() -> Unit)? = null, total: Int = items.size,
    onNearEnd: (() -> Unit)? = null,
    marks: TogetherMarks? = null, togetherFilter: Boolean = false,
    place: String? = null, ranked: Boolean = false,
    onOpen: (() -> Unit)? = {},
    onFocus: (VodItem) -> Unit,
) {
    val menu = remember { mutableStateOf<Pair<VodItem, IntOffset>?>(null) }
    val fp = app.catalog.sourceFp
    // The together-filter option only exists where there's something
    // to filter by: marks supplied AND at least one of this row's
    // items is actually shared.
    val shared = if (marks == null) emptyList<VodItem>()
    else items.filter { marks.of(it, fp) != null }
    var onlyTogether by remember { mutableStateOf(false) }
    // Once no item is shared, drop the filter, so the row never stays stuck on an empty list with
    // no toggle left to undo it.
    if (shared.isEmpty()) onlyTogether = false
    val shown = if (onlyTogether) shared else items
    // Offer the toggle only when it would change what is shown (some but not all items shared), or
    // while it is on so it can still be turned off.
    if (togetherFilter && shared.isNotEmpty() &&
        (shared.size < items.size || onlyTogether)) {
        Row(verticalAlignment = Alignment.Bottom) {
            RowTitle(title, trailing)
            Box(Modifier.padding(start = 12.dp, bottom = 6.dp)) {
                TogetherFilter(onlyTogether, shared.size,
                    remember { { onlyTogether = !onlyTogether } })
            }
        }
    } else RowTitle(title, trailing)
    // A row placed in a named place slot is driven by that place's
    // list state; unplaced rows keep their own.
    val list = place?.let { app.places.list(it) }
    SideRow(onNearEnd, list) {
        // Both the filtered and full lists are passed on. The total defaults to the full count,
        // not the filtered one.
        titleRowContent(shown, seeAll, total, items, marks, fp, ranked, onOpen ?: {}, app, onFocus, menu)
    }
}
