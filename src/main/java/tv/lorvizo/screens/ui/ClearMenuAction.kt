/*
 * Closes the open place menu when invoked, by setting the shared menu state to null.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.screens.data.Library

private class ClearMenuAction(
    private val menu: MutableState<Pair<Library.Place, androidx.compose.ui.unit.IntOffset>?>,
) : () -> Unit {
    override fun invoke() { menu.value = null }
}
