/*
 * Checks missing episodes with bounded concurrency by building one shared three-permit semaphore
 * and handing it to HubSearchEpisodesScope inside a fresh coroutine scope.
 */
package tv.lorvizo.screens.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.VodItem

internal class HubSearchEpisodesRunner(
    private val missing: List<Pair<PlaylistEntry, VodItem>>,
    private val appState: AppState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(s: CoroutineScope) {
        // At most three checks at a time.
        val gate = Semaphore(3)
        // coroutineScope returns only after every launched check finishes, and a failing check
        // cancels the rest.
        coroutineScope(HubSearchEpisodesScope(missing, gate, appState))
    }
}
