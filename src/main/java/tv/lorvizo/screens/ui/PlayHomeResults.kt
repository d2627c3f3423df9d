package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

/** Plays the entry at [index] from the Home result set. */
internal class PlayHomeResults(
    private val app: AppState,
    private val set: List<Pair<PlaylistEntry, SourceChannel>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // The call omits the trailing flag; PlayHomeResultsInline passes true for it instead.
        app.playFromResults(Page.Home, set, index)
    }
}
