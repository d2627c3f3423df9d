package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.VodItem

/** Opens the title menu for [item] at the long-press position. */
class PosterMenuPosition(
    private val item: VodItem,
    private val menu: MutableState<Pair<VodItem, IntOffset>?>,
) : (IntOffset) -> Unit {
    override fun invoke(offset: IntOffset) {
        // This replaces any open menu, even one for another item, at the new offset.
        menu.value = item to offset
    }
}
