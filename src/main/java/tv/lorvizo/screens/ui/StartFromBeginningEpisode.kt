package tv.lorvizo.screens.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodItem

// "Start from beginning": pick the first season and its first episode and
// queue it; failures are only logged.
internal suspend fun CoroutineScope.startFromBeginningEpisode(
    source: Source,
    series: VodItem,
    state: AppState,
    fp: String,
) {
    try {
        // An empty season or episode list returns quietly, with nothing queued or logged.
        val season = source.seasons(series).firstOrNull() ?: return
        val episode = source.episodes(series, season).firstOrNull() ?: return
        state.library.queue(fp, series, season, episode)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        state.log.add("new episodes: couldn't start ${series.title}: ${e.message}")
    }
}
