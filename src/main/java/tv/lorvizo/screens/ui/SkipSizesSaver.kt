package tv.lorvizo.screens.ui

/** Saves the skip sizes. */
internal class SkipSizesSaver(private val appState: AppState) : () -> Unit {
    /**
     * What gets saved is decided by AppState.saveSkipSizes.
     */
    override fun invoke() {
        appState.saveSkipSizes()
    }
}
