/*
 * Draws one search row for the programme hit at index i and links the row to that channel's slot
 * in nowChannels, which both play callbacks target.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

internal class SearchItemContent(
    private val items: List<Hit>,
    private val nowChannels: List<Pair<PlaylistEntry, SourceChannel>>,
    private val app: AppState,
    private val now: Long,
    private val tagged: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val (e, chan, prog) = items[i]
        // Matches on both playlist and channel ids, giving -1 when the pair is not in nowChannels.
        val idx = nowChannels.indexOfFirst {
            it.first.id == e.id && it.second.id == chan.id
        }
        // Integer division truncates toward zero, so stop - now = 150 gives 2.
        val subtitle = "${chan.name}  ·  ${w.home.minutesLeft(((prog.stop - now) / 60))}"
        // Keyed on app, list and index, so the same callback object is kept across recompositions
        // until one of them changes.
        val onPlay = remember(app, nowChannels, idx) { PlayResultAt(app, nowChannels, idx) }
        val onPick = remember(app, nowChannels, idx) { PlayResultAtDefault(app, nowChannels, idx) }
        SearchRow(
            app, e, chan, prog.title, subtitle,
            if (tagged) e.colourIndex else null,
            app.playingResult(e, chan),
            prog, onPlay, onPick,
        )
    }
}
