/*
 * Callback that sets the shared home focus to a library place's title.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.screens.data.Library

private class PlaceTitleFocus(
    private val p: Library.Place,
    private val cwLine: (Library.Place) -> String,
    private val focused: MutableState<HomeFocus?>,
) : () -> Unit {
    override fun invoke() {
        // cwLine runs on every invoke, not when the callback is built.
        focused.value = HomeFocus.Title(p.item, cwLine(p))
    }
}
