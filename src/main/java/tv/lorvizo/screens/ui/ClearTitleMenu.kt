/*
 * Closes the title menu by setting the shared menu state back to null.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.VodItem

class ClearTitleMenu(private val menu: MutableState<Pair<VodItem, IntOffset>?>) : () -> Unit {
    override fun invoke() {
        menu.value = null
    }
}
