package tv.lorvizo.screens.ui

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import tv.lorvizo.lineup.GroupFolders

/** Row focus handler; a focused row cancels pending cursor focus and becomes the focused node. */
internal class RowFocusHandler(
    private val focusIntent: GroupFocusIntent,
    private val state: GroupBrowserState,
    private val node: GroupFolders.Node<String>,
    private val nowFocused: State<() -> Unit>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Losing focus is ignored; only gaining focus cancels the pending cursor focus and updates
        // the focused node.
        if (focusState.isFocused) {
            focusIntent.cancel()
            state.focus(node)
            nowFocused.value()
        }
    }
}
