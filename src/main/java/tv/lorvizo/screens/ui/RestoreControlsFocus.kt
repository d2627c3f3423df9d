/*
 * Once the controls surface closes, waits one frame, then returns focus to a saved requester or
 * else the caller's last focused child.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun restoreControlsFocus(controlsSurfaceOpen: Boolean, app: AppState, controlsCaller: FocusRequester, returningFromControls: MutableState<Boolean>) {
    if (controlsSurfaceOpen) {
        // Remembers the open state so the next call with the surface closed restores focus.
        returningFromControls.value = true
    } else if (returningFromControls.value) {
        returningFromControls.value = false
        // Wait one frame before moving focus.
        withFrameNanos {}
        if (app.controlsCanRestoreFocus()) {
            app.controlsReturnFocus?.requestFocus() ?: controlsCaller.restoreFocusedChild()
        }
        app.controlsReturnFocus = null
    }
}
