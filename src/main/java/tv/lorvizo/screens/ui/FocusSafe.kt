package tv.lorvizo.screens.ui

import androidx.compose.ui.focus.FocusRequester

// Moves focus only while no panel or details sheet is open. requestFocus() can throw when the
// requester is not attached, so the call is guarded.
fun focusSafe(panel: String?, helpPanel: String?, target: FocusRequester) {
    // Either panel or help panel being open is enough to keep focus where it is.
    if (panel != null || helpPanel != null) return
    runCatching { target.requestFocus() }
}
