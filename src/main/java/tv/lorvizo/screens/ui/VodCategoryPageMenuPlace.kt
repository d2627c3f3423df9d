/*
 * Stores the given item paired with the offset passed in as the menu state, replacing any earlier
 * pair.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.VodItem

class VodCategoryPageMenuPlace(private val item: VodItem, private val menu: MutableState<Pair<VodItem, IntOffset>?>) : (IntOffset) -> Unit {
    override fun invoke(at: IntOffset) {
        menu.value = item to at
    }
}
