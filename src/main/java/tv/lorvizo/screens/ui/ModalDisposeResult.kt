package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears the shown hint when the modal leaves composition. */
internal class ModalDisposeResult(private val host: HintController?) : DisposableEffectResult {
    /**
     * A null host makes disposal do nothing.
     */
    override fun dispose() {
        host?.clearShown()
    }
}
