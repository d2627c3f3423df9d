/*
 * Records the given item as the focused one by writing it into shared state.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.source.VodItem

class VodCategoryPageFocus(private val item: VodItem, private val focused: MutableState<VodItem?>) : () -> Unit {
    override fun invoke() {
        focused.value = item
    }
}
