package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason

/**
 * Plays the first episode of the first season, loading that season's episodes from the
 * source when they aren't cached yet (a failed load counts as no episodes). Does nothing
 * if there are no seasons or no episodes.
 */
internal class AutoPlayFirstEpisode(
    private val seasons: List<VodSeason>?,
    private val episodes: MutableState<Map<String, List<VodEpisode>>>,
    private val app: AppState,
    private val item: VodItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val first = seasons?.firstOrNull() ?: return
        // Cached episodes are used first. A thrown load, including one from a null source, yields
        // an empty list, so nothing plays.
        val eps = episodes.value[first.id]
            ?: runCatching { app.catalog.source!!.episodes(item, first) }.getOrDefault(emptyList())
        // The remaining episodes of that season are passed along after the first.
        eps.firstOrNull()?.let { app.playEpisode(item, first, it, eps.drop(1)) }
    }
}
