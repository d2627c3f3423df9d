/*
 * Renders one lazy-list row for a folder or leaf node of a grouped lineup, choosing the row layout
 * from the node type. Each row registers its own FocusRequester in the shared requests map under
 * the node's cursor token, so code outside the row can move focus to it. Focus changes and clicks
 * report back to the GroupBrowserState, which updates its cursor, its expanded folders or its
 * selection. Clicks have no effect unless allowed() returns true.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import tv.lorvizo.R
import tv.lorvizo.lineup.GroupFolders
import tv.lorvizo.lineup.LineupEntry
import tv.lorvizo.words.W

class GroupBrowserItemContent(
    private val items: List<GroupFolders.Node<LineupEntry>>,
    private val state: GroupBrowserState,
    private val requests: MutableMap<GroupBrowserState.Cursor, FocusRequester>,
    private val focusIntent: GroupFocusIntent?,
    private val nowFocused: State<Boolean>,
    private val allowed: () -> Boolean,
    private val nowActive: State<Boolean>,
    private val panelFocused: MutableState<Boolean>,
    private val selectedKey: String?,
    private val rowModifier: @Composable (LineupEntry?) -> Modifier,
    private val leafOk: (LineupEntry) -> String,
    private val nowChoose: State<Boolean>,
    private val leafOverlay: @Composable (LineupEntry) -> Unit,
    private val leafMore: (LineupEntry) -> Boolean,
    private val leaf: @Composable RowScope.(String, LineupEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items' bounds, since items[index] is read with no check.
        val node = items[index]
        val token = state.token(node)
        // Keyed on the token, so a recycled slot that now shows another node gets a fresh
        // requester instead of the old one.
        val rowFocus = remember(token) { FocusRequester() }
        DisposableEffect(token) {
            requests[token] = rowFocus
            // The identity check stops this row's disposal from removing a requester that a newer
            // row registered under the same token.
            onDispose { if (requests[token] === rowFocus) requests.remove(token) }
        }
        val baseModifier = Modifier
            .focusRequester(rowFocus)
            .onFocusChanged {
                // Focus that arrives while nowFocused is true is not reported, so onRowFocused
                // only sees focus gained while that flag is false.
                if (it.isFocused && !nowFocused.value) {
                    state.onRowFocused(node, focusIntent)
                }
            }
            .focusable()
        when (node) {
            is GroupFolders.Folder -> {
                // forceOpen overrides the expanded set, so such a folder shows as open even when
                // its id is not in state.expanded.
                val open = node.forceOpen || node.id in state.expanded
                // Folders are never marked selected; the active highlight needs both the cursor on
                // this token and either nowActive or panelFocused to be true.
                ListRow(
                    selected = false,
                    active = (nowActive.value || panelFocused.value) && state.cursor == token,
                    onClick = {
                        if (allowed()) {
                            // The cursor moves to this row before toggle runs, and focus is
                            // requested only while nowFocused is false.
                            state.cursor = state.token(node)
                            if (!nowFocused.value) rowFocus.requestFocus()
                            state.toggle(node)
                        }
                    },
                    modifier = baseModifier,
                    secondary = if (open) W.common.close else W.controls.open,
                    chevron = true,
                    trailing = {
                        Text(text = node.name, modifier = Modifier.weight(1f))
                        Icon(
                            painterResource(R.drawable.ic_chevron),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp).rotate(if (open) 90f else 0f),
                        )
                    },
                )
            }

            is GroupFolders.Leaf -> Box {
                // entry.key is a non-null String, so a null selectedKey leaves every leaf
                // unselected.
                ListRow(
                    selected = node.entry.key == selectedKey,
                    active = (nowActive.value || panelFocused.value) && state.cursor == token,
                    onClick = {
                        if (allowed()) {
                            state.cursor = state.token(node)
                            if (!nowFocused.value) rowFocus.requestFocus()
                            // select receives the value nowChoose holds at click time, not at
                            // composition time.
                            state.select(node, nowChoose.value)
                        }
                    },
                    modifier = rowModifier(node.entry.value)
                        .then(baseModifier)
                        .padding(start = if (node.folderId == null) 0.dp else 20.dp),
                    secondary = leafOk(node.entry.value),
                    badge = W.controls.more.takeIf { leafMore(node.entry.value) },
                    chevron = true,
                    trailing = { leaf(this, node.entry.key, node.entry.value) },
                )
                // Drawn in the same Box after the row, so the overlay paints on top of it.
                leafOverlay(node.entry.value)
            }
        }
    }
}
