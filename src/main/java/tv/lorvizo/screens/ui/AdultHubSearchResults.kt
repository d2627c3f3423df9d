/*
 * Shows adult hub search matches as one grid of channels, films and series, or an empty message. A
 * launched loop keeps advancing hub loading and episode search, while each recomposition reads
 * counts, hidden kinds and episode progress from app to decide what appears.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.lineup.HubSearch
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

private val CHANNEL_TILE = 180.dp

/** Hub search results: found channels, films and series, with a progress line while episodes are searched. */
@Composable
internal fun HubSearchResults(app: AppState) {
    // Keeps loading the rest of the hub and searching episodes every 250 ms while shown.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the loop starts once on entering composition and is cancelled on leaving
        // it, at the delay suspension.
        while (true) {
            app.hubLoadRest()
            app.hubSearchEpisodes()
            delay(250)
        }
    }
    val counts = app.hubCounts()
    // A kind missing from the visible set gets an empty list, so its matches are not fetched.
    val visible = HubSearch.lit(counts, app.hubOff)
    val channels = if (HubSearch.Kind.Live in visible) app.hubChannelsFound() else emptyList()
    val films = if (HubSearch.Kind.Films in visible) app.hubTitlesFound(VodKind.Movie) else emptyList()
    val shows = if (HubSearch.Kind.Series in visible) app.hubTitlesFound(VodKind.Series) else emptyList()
    val inShows = HubSearch.episodesLeft(app.hubEpisodesDone, app.hubEpisodesTotal)
    // While episodes remain, the progress column shows even if every list is empty.
    if (channels.isEmpty() && films.isEmpty() && shows.isEmpty() && !inShows) {
        Message(w.settings.adultHubEmpty)
    } else {
        Column(Modifier.fillMaxSize()) {
            if (inShows) {
                Row(Modifier.padding(start = 2.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    LoadingMark(size = 14.dp)
                    Txt("  " + w.library.searchingEpisodes(app.hubEpisodesDone, app.hubEpisodesTotal), Hq.Type.caption)
                }
            }
            // The weight gives the grid the height left below the progress row.
            Box(Modifier.weight(1f)) {
                HubGrid(app, "hub:found", CHANNEL_TILE, 68.dp) { cols, tile ->
                    searchRows(app, channels, films, shows, cols, tile)
                }
            }
        }
    }
}

