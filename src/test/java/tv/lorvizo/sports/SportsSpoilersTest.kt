/*
 * Checks the score shown for a live game. With no delay the game's own score shows; with a stream
 * delay it is the tape's score at now minus the delay, and hidden before the tape starts. With
 * scores off it is hidden unless the game's key was revealed. Per-channel delay nudges add up, and
 * nudging below zero is expected to return the default prefs.
 */
package tv.lorvizo.sports

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SportsSpoilersTest {
    private val t = 1_700_000_000L

    private fun feed(home: String, away: String) = SportsFeed(listOf(SportsFeed.Event(
        "e1", start = t - 600, status = "live",
        away = SportsFeed.Team("United", score = away), home = SportsFeed.Team("City", score = home),
    )))

    @Test
    fun aDelayedStreamSeesTheScoreOfItsPicture() {
        val tape = ScoreTape().record(feed("0", "0"), t).record(feed("0", "0"), t + 30).record(feed("1", "0"), t + 60)
        val game = SportsGame("k", "City v United", t - 600, t + 6000, emptyList(), eventId = "e1",
            score = "0\u20131", status = GameStatus.Live)
        val now = t + 70
        fun shown(prefs: SportsPrefs, delay: Int?, revealed: Set<String> = emptySet()) =
            SportsSpoilers.apply(listOf(game), prefs, revealed, now, tape) { delay }.single()

        assertEquals("0\u20131", shown(SportsPrefs(), null).score)
        assertEquals("0\u20130", shown(SportsPrefs(), 30).score, "the goal at +60 is still 20 s ahead of the picture")
        // A 120 s delay puts the picture at t-50, before the first recording at t, so no score is
        // known.
        val beforeTape = shown(SportsPrefs(), 120)
        assertNull(beforeTape.score)
        assertTrue(beforeTape.scoreHidden)
        val off = shown(SportsPrefs(ScoreMode.Off), null)
        assertNull(off.score)
        assertTrue(off.scoreHidden)
        assertEquals("0\u20131", shown(SportsPrefs(ScoreMode.Off), 30, setOf("k")).score)
        assertEquals(30, SportsPrefs().nudged("one", 15).nudged("one", 15).delayFor("one"))
        assertEquals(SportsPrefs(), SportsPrefs().nudged("one", 15).nudged("one", -30))
    }
}
