package tv.lorvizo.screens.ui

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import tv.lorvizo.lineup.GroupFolders

/** Folder-row activation: toggles the folder and keeps focus on its row. */
internal class ToggleFolderAction(
    private val allowed: () -> Boolean,
    private val state: GroupBrowserState,
    private val node: GroupFolders.Node<String>,
    private val request: FocusRequester,
    private val nowFocused: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        if (allowed()) {
            // The cast throws unless this action is built for a Folder node.
            state.toggle(node as GroupFolders.Folder)
            // Keep keyboard focus on this row after the list
            // collapses or expands.
            request.requestFocus()
            // Runs only when allowed() is true, and only after the toggle and the focus request.
            nowFocused.value()
        }
    }
}
