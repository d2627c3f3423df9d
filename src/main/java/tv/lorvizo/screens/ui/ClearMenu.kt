/*
 * Dismisses the place menu by nulling the shared state that ShowMenuAt fills with a place and its
 * offset.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.screens.data.Library

// Closes the menu.
internal class ClearMenu(
    private val menu: MutableState<Pair<Library.Place, IntOffset>?>,
    ) : () -> Unit {
    override fun invoke() {
        menu.value = null
    }
}
