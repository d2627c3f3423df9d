package tv.lorvizo.screens.ui

/** Closes the controls help. */
internal class ControlsHelpCloser(private val appState: AppState) : () -> Unit {
    /**
     * Same call as ControlsHelpBodyCloser.
     */
    override fun invoke() {
        appState.closeControlsHelp()
    }
}
