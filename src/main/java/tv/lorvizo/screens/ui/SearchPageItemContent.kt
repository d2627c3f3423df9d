package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.lorvizo.words.w

/**
 * Item content for the programme hits in the search results: one [SearchRow] per
 * (hit, further airings) pair in [items]. The receiver scope is not read.
 */
internal class SearchPageItemContent(
  private val items: List<*>,
  private val app: AppState,
  private val tagged: Boolean
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, idx: Int) {
    @Suppress("UNCHECKED_CAST")
    val item = items[idx] as Pair<Hit, Int>
    val (hit, total) = item
    val (entry, channel, programme) = hit
    val title = programme.title
    // A total of 0 or less adds no airings count, and null parts are dropped before joining.
    val sub = listOfNotNull(
      channel.name,
      dayAndTime(programme.start),
      if (total > 0) w.library.moreAirings(total) else null
    ).joinToString("  ·  ")
    SearchRow(
      app, entry, channel, title, sub,
      colourIndex = if (tagged) entry.colourIndex else null,
      programme = programme,
      onClickAction = remember(entry, app, channel, programme) {
        ChooseProgramme(entry, app, channel, programme)
      }
    )
  }
}
