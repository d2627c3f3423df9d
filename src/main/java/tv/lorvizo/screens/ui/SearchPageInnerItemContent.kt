package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

/**
 * Item content for the channel matches in the search results; the row's actions work on
 * its position in [list]. The receiver scope is not read.
 */
internal class SearchPageInnerItemContent(
  private val items: List<*>,
  private val list: List<Pair<PlaylistEntry, SourceChannel>>,
  private val app: AppState,
  private val tagged: Boolean
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, idx: Int) {
    @Suppress("UNCHECKED_CAST")
    val item = items[idx] as Pair<PlaylistEntry, SourceChannel>
    val (entry, channel) = item
    // Is -1 when no pair in list matches both ids, and the row's actions then receive -1.
    val at = list.indexOfFirst { (e, c) -> e.id == entry.id && c.id == channel.id }
    SearchRow(
      app, entry, channel, channel.name, entry.name,
      colourIndex = if (tagged) entry.colourIndex else null,
      playingResult = app.playingResult(entry, channel),
      onClick = remember(app, list, at) { PlayResultAt(app, list, at) },
      onClickAction = remember(app, list, at) { PlayResultAtDefault(app, list, at) }
    )
  }
}
