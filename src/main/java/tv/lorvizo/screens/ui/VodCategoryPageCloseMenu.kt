/*
 * Clears the shared menu state, which holds an item and its offset, back to null.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.VodItem

class VodCategoryPageCloseMenu(private val menu: MutableState<Pair<VodItem, IntOffset>?>) : () -> Unit {
    override fun invoke() {
        menu.value = null
    }
}
