/*
 * Requests focus on the target directly, without the open-panel check or the exception guard that
 * focusSafe applies.
 */
package tv.lorvizo.screens.ui

import androidx.compose.ui.focus.FocusRequester

fun focusFirst(target: FocusRequester) {
    target.requestFocus()
}
