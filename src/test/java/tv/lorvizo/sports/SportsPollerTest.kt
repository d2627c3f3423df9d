/*
 * Drives the poller on virtual time to check its schedule. It is expected to refresh at once when
 * active, every 30 s while a game is live and every 5 minutes otherwise. No refresh is expected
 * while off screen or signed out.
 */
package tv.lorvizo.sports

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class SportsPollerTest {
    @Test
    fun pollsFasterWhileAGameIsLive() = runTest {
        var refreshes = 0
        var live = true
        var signedIn = true
        val active = MutableStateFlow(true)
        val poller = SportsPoller({ refreshes++ }, { live }, { signedIn })
        backgroundScope.launch { poller.run(active) }

        runCurrent()
        assertEquals(1, refreshes, "at once when active")
        // 90,001 ms passes the 30, 60 and 90 s ticks, three more than the first refresh.
        advanceTimeBy(90_001)
        assertEquals(4, refreshes, "every 30 s while live")
        live = false
        // The tick at 120 s was already set while live, so it still comes; the next is 300 s later
        // at 420 s, one second after the following 299 s.
        advanceTimeBy(30_000)
        assertEquals(5, refreshes)
        advanceTimeBy(299_000)
        assertEquals(5, refreshes, "every 5 min when calm")
        advanceTimeBy(1_000)
        assertEquals(6, refreshes)

        active.value = false
        advanceTimeBy(3_600_000)
        assertEquals(6, refreshes, "nothing while off screen")
        signedIn = false
        active.value = true
        advanceTimeBy(3_600_000)
        assertEquals(6, refreshes, "nothing while signed out")
    }
}
