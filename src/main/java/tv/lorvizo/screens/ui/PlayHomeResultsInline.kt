package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

/** Plays the entry at [index] from the Home result set, with the final flag set. */
internal class PlayHomeResultsInline(
    private val app: AppState,
    private val set: List<Pair<PlaylistEntry, SourceChannel>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // The only difference from PlayHomeResults is this trailing true; the set and index are
        // passed unchanged.
        app.playFromResults(Page.Home, set, index, true)
    }
}
