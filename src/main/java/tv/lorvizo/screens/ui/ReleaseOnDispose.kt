package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

/** Disposal: cancels any pending focus intent, then runs the release action. */
internal class ReleaseOnDispose(
    private val focusIntent: GroupFocusIntent,
    private val release: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancel first, so the pending focus intent is stopped before the release action runs.
        focusIntent.cancel()
        release()
    }
}
