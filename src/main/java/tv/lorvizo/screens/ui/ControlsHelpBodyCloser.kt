/*
 * Wraps appState.closeControlsHelp as a no-argument callback.
 */
package tv.lorvizo.screens.ui

internal class ControlsHelpBodyCloser(private val appState: AppState) : () -> Unit {
    override fun invoke() {
        appState.closeControlsHelp()
    }
}
