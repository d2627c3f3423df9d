/*
 * Turns key events on the tree's focus owner into cursor changes on the browser state, then passes
 * the same focus plumbing to groupBrowserFocusCursor or groupBrowserEnter so that visible focus
 * follows the cursor. The result has three values: null leaves the event to others, true marks it
 * handled, and false is returned while the tree is blocked or the field or clear control holds
 * focus. Ownership is checked before blocking, so a tree that is not the owner always answers
 * null.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.lineup.GroupFolders

/** Key handler for the whole-tree focus owner. */
internal class GroupKeyHandler(
    private val owned: () -> Boolean,
    private val blocked: () -> Boolean,
    private val state: GroupBrowserState,
    private val fieldFocused: MutableState<Boolean>,
    private val clearFocused: MutableState<Boolean>,
    private val focusIntent: GroupFocusIntent,
    private val coroutine: CoroutineScope,
    private val allowed: () -> Boolean,
    private val list: LazyListState,
    private val requests: Map<GroupBrowserState.Cursor, FocusRequester>,
    private val body: FocusRequester,
    private val nowEnter: State<(String) -> Unit>,
) : (KeyEvent) -> Boolean? {
    override fun invoke(event: KeyEvent): Boolean? {
        // Not the current owner: leave the event unhandled.
        if (!owned()) return null
        // Consume keys while blocked or while the field or the
        // clear control holds focus.
        if (blocked() ||
            fieldFocused.value ||
            clearFocused.value
        ) {
            return false
        }
        // Only the keys listed below are acted on; any other key falls to else and returns null.
        return when (event.key) {
            Key.DirectionUp,
            Key.DirectionDown,
            -> {
                // Up steps the cursor one row back (-1) and Down one row forward (+1), sharing one
                // call.
                state.move(if (event.key == Key.DirectionUp) -1 else 1)
                // State moves first and focus follows: the helper gets the updated cursor plus the
                // field and clear flags, the list state and the row requesters.
                groupBrowserFocusCursor(
                    state,
                    focusIntent,
                    coroutine,
                    allowed,
                    fieldFocused,
                    clearFocused,
                    list,
                    requests,
                    body,
                )
                true
            }

            Key.Enter,
            Key.NumPadEnter, -> {
                // Enter and NumPadEnter share this path; passing nowEnter as a State rather than
                // its value lets the current callback be read when the key arrives.
                groupBrowserEnter(
                    state,
                    focusIntent,
                    coroutine,
                    allowed,
                    fieldFocused,
                    clearFocused,
                    list,
                    requests,
                    body,
                    nowEnter,
                )
                true
            }

            // RIGHT on an open folder steps to its first child;
            // anywhere else it acts like Enter.
            Key.DirectionRight -> {
                val focused = state.focused

                // A folder counts as open when forceOpen is set or its id is in state.expanded; a
                // folder with forceOpen false and no expanded entry takes the else branch and is
                // entered exactly as Enter would.
                if (focused is GroupFolders.Folder &&
                    (
                        focused.forceOpen ||
                            state.expanded.contains(focused.id)
                    )
                ) {
                    // A forward step of 1, followed by the same focus refresh that Down uses.
                    state.move(1)
                    groupBrowserFocusCursor(
                        state,
                        focusIntent,
                        coroutine,
                        allowed,
                        fieldFocused,
                        clearFocused,
                        list,
                        requests,
                        body,
                    )
                } else {
                    groupBrowserEnter(
                        state,
                        focusIntent,
                        coroutine,
                        allowed,
                        fieldFocused,
                        clearFocused,
                        list,
                        requests,
                        body,
                        nowEnter,
                    )
                }
                true
            }

            Key.DirectionLeft,
            Key.Escape,
            -> {
                // Left and Escape share this path; focus is refreshed only when back() reports
                // true, otherwise no focus call is made.
                if (state.back()) {
                    groupBrowserFocusCursor(
                        state,
                        focusIntent,
                        coroutine,
                        allowed,
                        fieldFocused,
                        clearFocused,
                        list,
                        requests,
                        body,
                    )
                    true
                } else {
                    null // nothing to go back to: leave the event unhandled
                }
            }

            Key.MoveHome,
            Key.MoveEnd,
            -> {
                state.move(
                    if (event.key == Key.MoveHome) {
                        // Int.MIN_VALUE + 1 is the exact negative of Int.MAX_VALUE, so Home and
                        // End are mirror-image extreme steps, and unlike Int.MIN_VALUE it can be
                        // negated without overflow.
                        Int.MIN_VALUE + 1
                    } else {
                        Int.MAX_VALUE
                    },
                )
                groupBrowserFocusCursor(
                    state,
                    focusIntent,
                    coroutine,
                    allowed,
                    fieldFocused,
                    clearFocused,
                    list,
                    requests,
                    body,
                )
                true
            }

            else -> null
        }
    }
}
