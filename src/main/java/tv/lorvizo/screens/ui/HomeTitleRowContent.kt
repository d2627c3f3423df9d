package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.controls.Hint
import tv.lorvizo.source.VodItem

/** Fills a title row: one tile per shown item, then a See-all tile while more items remain. */
internal fun LazyListScope.titleRowContent(
    shown: List<VodItem>,
    seeAll: (() -> Unit)?,
    total: Int,
    items: List<VodItem>,
    marks: TogetherMarks?,
    fp: String,
    ranked: Boolean,
    onOpen: () -> Unit,
    app: AppState,
    onHover: (VodItem) -> Unit,
    menu: MutableState<Pair<VodItem, IntOffset>?>,
) {
    itemsIndexed(shown, key = { i, it -> titleRowKey(i, it) }) { index, _ ->
        TitleRowItem(shown, marks, fp, ranked, onOpen, app, onHover, menu)(this, index)
    }
    // Same as total > items.size: the See-all tile appears only when the reported total exceeds
    // the loaded items and a handler exists. Total 40 with 20 loaded shows it; total 20 or 0 does
    // not.
    if (seeAll != null && maxOf(total, items.size) > items.size) {
        item {
            TitleRowItem(seeAll, total, items)
        }
    }
}

/** Exposes the tile's click to accessibility services, labelled with the hint's ok text. */
private fun SemanticsPropertyReceiver.tileSemantics(hint: Hint?, onClick: () -> Unit) {
    // A null hint leaves the label null.
    onClick(label = hint?.ok) {
        onClick()
        // Returning true tells accessibility services the click was handled.
        true
    }
}

/** Hovers the tile once it gains focus. */
private fun tileFocusChanged(onHover: () -> Unit, state: FocusState) {
    // Losing focus does nothing.
    if (state.isFocused) {
        onHover()
    }
}

/** Remembers the latest pointer position over the tile. */
private fun tilePointerMoved(pointer: MutableState<Offset>, position: Offset) {
    pointer.value = position
}

/** Predicate for the chart: keeps censored items. */
private fun chartCensored(item: VodItem): Boolean {
    return item.censored
}
