package tv.lorvizo.screens.ui

import androidx.compose.runtime.snapshotFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import tv.lorvizo.sports.SportsPoller

/**
 * Drives [SportsPoller] from [AppState.sportsActive] after a short start-up delay. Each refresh
 * bumps [AppState.sportsTick] when the scores changed and republishes whether the feed is
 * available; failures other than cancellation are swallowed.
 */
internal class SportsPollingJob(private val state: AppState) {
    suspend fun run() {
        // Waits 1500 ms before the first refresh or poll starts.
        delay(1500)
        val poller = SportsPoller(
            refresh = {
                runCatching {
                    // Tick bumps only when refreshScores reports a change, but availability is
                    // republished on every refresh. Cancellation is rethrown, not swallowed.
                    if (state.sportsStore.refreshScores()) state.sportsTick++
                    // Motorsport, fights and, while none are known, the leagues' names come too.
                    refreshHomeRows(state)
                    state.sportsFeedOn = state.sportsStore.available
                }.onFailure { if (it is CancellationException) throw it }
            },
            hasLiveFixture = { state.sportsStore.feed.events.any { e -> e.status == "live" } },
            signedIn = { state.account.signedIn },
        )
        // snapshotFlow re-emits whenever sportsActive changes.
        poller.run(snapshotFlow { state.sportsActive })
    }
}
