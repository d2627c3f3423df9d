/*
 * Wraps an AppState as a no-argument function that calls newPlaylist.
 */
package tv.lorvizo.screens.ui

private class NewPlaylistFunction(private val receiver: AppState) : () -> Unit {
    override fun invoke() = receiver.newPlaylist()
}
