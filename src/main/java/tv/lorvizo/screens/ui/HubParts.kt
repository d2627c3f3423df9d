package tv.lorvizo.screens.ui

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.VodItem

/**
 * Reads the episodes of one hub [series] for the hub search, as many at once as [gate] lets
 * through, and counts it read. A playlist without a catalogue is skipped and stays unread.
 */
internal suspend fun checkEpisode(gate: Semaphore, app: AppState, entry: PlaylistEntry, series: VodItem) = gate.withPermit {
    val source = app.catalogOf(entry)?.source ?: return@withPermit
    // An empty season list is still stored, marking the series as read.
    app.hubEpisodes[entry.id to series.id] = source.seasons(series).flatMap { season -> season.episodes.map { AppState.HubEp(season, it) } }
    app.hubEpisodesDone++
    app.hubEpisodeTick++
}
