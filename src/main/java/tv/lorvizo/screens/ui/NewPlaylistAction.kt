/*
 * Wraps the app state's newPlaylist call as a no-argument callback.
 */
package tv.lorvizo.screens.ui

private class NewPlaylistAction(
    private val app: AppState,
) : () -> Unit {
    override fun invoke() = app.newPlaylist()
}
