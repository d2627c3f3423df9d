package tv.lorvizo.screens.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.restoreProfilePreviewFocus(profileFlowOpen: Boolean, app: AppState, controlsCaller: FocusRequester) {
    // Does nothing while the profile flow is open or no return target is recorded.
    if (!profileFlowOpen) {
        app.profilePreviewReturnFocus?.let { caller ->
            // Wait one frame before moving focus.
            withFrameNanos {}
            if (app.controlsCanRestoreFocus()) {
                // Signed-out users go back to the caller first; otherwise fall back to the controls.
                val returnedToCaller = !app.account.signedIn && runCatching { caller.requestFocus() }.getOrDefault(false)
                // Errors thrown by requestFocus are caught and ignored.
                if (!returnedToCaller) runCatching { controlsCaller.requestFocus() }
                // Cleared only when restoring was allowed, so a blocked pass keeps the caller.
                app.profilePreviewReturnFocus = null
            }
        }
    }
}
