/*
 * Drives SportsFeedStore with fetchers passed as lambdas and a clock that the test advances. A
 * fetch failure must keep the last scores and mark the store unavailable, and the store becomes
 * stale once STALE_S has passed. A new store on the same directory must start from the scores that
 * were kept.
 */
package tv.lorvizo.sports

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class SportsFeedStoreTest {
    @Test
    fun refreshesKeepsAndGoesStale() = runTest {
        val dir = Files.createTempDirectory("sports").toFile()
        // A mutable clock that the store reads through its last lambda.
        var now = 1_700_000_000L
        var answer: SportsFeed? = SportsFeed(listOf(SportsFeed.Event("e1", start = now, status = "live",
            away = SportsFeed.Team("A", score = "0"), home = SportsFeed.Team("B", score = "0"))))
        var leagueAsks = 0
        // Every call builds a new store on the same directory, and leagueAsks counts the calls to
        // the league fetcher.
        fun store() = SportsFeedStore({ answer }, { leagueAsks++; SportsLeagues() }, { null }, { null }, dir) { now }

        val store = store()
        store.refresh()
        assertTrue(store.available)
        // The score is written away first and home second, joined by an en dash.
        assertEquals("0\u20130", store.tape.last("e1")?.score)
        assertFalse(store.refreshScores(), "the same scores are no change")
        assertTrue(store.motorsportAsked, "asked, though nothing came")
        store.refreshLeagues()
        assertEquals(1, leagueAsks, "leagues are not asked again within ten minutes")

        // Makes the feed fetcher fail from here on.
        answer = null
        assertFalse(store.refreshScores())
        assertFalse(store.available)
        assertEquals(1, store.feed.events.size, "a failed fetch keeps the last scores")
        // Advancing the clock past STALE_S marks the kept feed stale.
        now += SportsFeedStore.STALE_S + 1
        assertTrue(store.stale(now))

        val next = store()
        next.refresh()
        assertEquals(store.feed, next.feed, "the next start begins from the kept scores")
        dir.deleteRecursively()
    }
}
