/*
 * Invoking this no-argument function calls newPlaylist on the AppState it holds.
 */
package tv.lorvizo.screens.ui

private class NewPlaylistShortcutFunction(private val receiver: AppState) : () -> Unit {
    override fun invoke() = receiver.newPlaylist()
}
