/*
 * Callback that plays the result at a fixed index from the Search page, leaving playFromResults'
 * remaining parameter at its default.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

internal class PlayResultAtDefault(
    private val app: AppState,
    private val list: List<Pair<PlaylistEntry, SourceChannel>>,
    private val at: Int,
) : () -> Unit {
    override fun invoke(): Unit = app.playFromResults(Page.Search, list, at)
}
