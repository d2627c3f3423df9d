/*
 * Wraps appState.cancelSkipSizes as a no-argument callback.
 */
package tv.lorvizo.screens.ui

/** Cancels skip-size editing. */
internal class SkipSizesCancellerAlt(private val appState: AppState) : () -> Unit {
    override fun invoke() {
        appState.cancelSkipSizes()
    }
}
