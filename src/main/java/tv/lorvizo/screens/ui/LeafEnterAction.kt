/*
 * On activation, if allowed, makes this leaf the focused node, moves keyboard focus to its row,
 * fires nowFocused, then passes the leaf's entry value to nowChoose; node must be a Leaf or the
 * cast fails.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import tv.lorvizo.lineup.GroupFolders

/** Leaf-row activation: focuses the leaf and chooses its value. */
internal class LeafEnterAction(
    private val allowed: () -> Boolean,
    private val state: GroupBrowserState,
    private val node: GroupFolders.Node<String>,
    private val request: FocusRequester,
    private val nowFocused: State<() -> Unit>,
    private val nowChoose: State<(String) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        if (allowed()) {
            state.focus(node)
            request.requestFocus()
            nowFocused.value()
            nowChoose.value((node as GroupFolders.Leaf).entry.value)
        }
    }
}
