package tv.lorvizo.screens.ui

import androidx.compose.ui.focus.FocusRequester

/** Best-effort first focus for the Options overlay; any failure is ignored. */
internal suspend fun requestInitialFocus(initial: FocusRequester) {
    // requestFocus can throw when the requester is not attached yet.
    runCatching { initial.requestFocus() }
}
