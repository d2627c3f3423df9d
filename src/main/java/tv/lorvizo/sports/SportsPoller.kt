package tv.lorvizo.sports

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Keeps the scores fresh while sports is on screen: [refresh] at once when [run]'s flow turns
 * active, then every [livePaceMs] while a fixture is live and every [calmPaceMs] otherwise;
 * nothing while inactive or signed out.
 */
class SportsPoller(
    private val refresh: suspend () -> Unit,
    private val hasLiveFixture: () -> Boolean,
    private val signedIn: () -> Boolean,
    private val livePaceMs: Long = 30_000,
    private val calmPaceMs: Long = 300_000,
) {
    suspend fun run(active: Flow<Boolean>) {
        active.distinctUntilChanged().collectLatest { on ->
            while (on) {
                if (signedIn()) refresh()
                delay(if (hasLiveFixture()) livePaceMs else calmPaceMs)
            }
        }
    }
}
