package tv.lorvizo.screens.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.VodItem

// Starts one check per missing series; the shared gate limits how many run at once.
internal class HubSearchEpisodesScope(
    private val missing: List<Pair<PlaylistEntry, VodItem>>,
    private val gate: Semaphore,
    private val appState: AppState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(s: CoroutineScope) {
        // Returns as soon as every check is launched. The checks run as children of s, so an empty
        // list launches none.
        missing.forEach { (entry, season) -> s.launch { checkEpisode(gate, appState, entry, season) } }
    }
}
