/*
 * Callback that plays the result at a fixed index of a result list from the Search page, passing
 * true as the last argument.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

internal class PlayResultAt(
    private val app: AppState,
    private val list: List<Pair<PlaylistEntry, SourceChannel>>,
    private val at: Int,
) : () -> Unit {
    override fun invoke(): Unit = app.playFromResults(Page.Search, list, at, true)
}
