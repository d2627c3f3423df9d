package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset

// Menu-close action that dismisses the mini-guide context menu.
internal class CloseMenuAction(
    private val menu: MutableState<IntOffset?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing the offset to null dismisses the menu; calling again changes nothing.
        menu.value = null
    }
}
