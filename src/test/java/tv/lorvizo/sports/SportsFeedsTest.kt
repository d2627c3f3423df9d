/*
 * Checks that enrich puts a feed event on the game whose teams and time it matches. Of two events
 * for the same pair, the live one 15 minutes after the game's start is expected over the one a day
 * later. Its event id, names, abbreviations, score, status, clock, and league label and logo are
 * then expected on the game, with sides in the title's order.
 */
package tv.lorvizo.sports

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SportsFeedsTest {
    private val t = 1_700_000_000L
    private val ch = SportsChannel("one", "Sport One", 1)

    private fun game(title: String, start: Long) =
        SportsGames.of(listOf(SportsProgramme(ch, null, title, "Football", start, start + 7200)), start).single()

    private fun event(id: String, start: Long, status: String) = SportsFeed.Event(
        id, "football", "north-league", start, status, clock = "63'",
        away = SportsFeed.Team("Hill Athletic", "HIL", "athletic.png", "1"),
        home = SportsFeed.Team("Harbour Rovers", "ROV", "rovers.png", "2"),
        broadcasters = listOf("Sport One"),
    )

    @Test
    fun aFeedScoreLandsOnItsGame() {
        val leagues = SportsLeagues(listOf(SportsLeagues.League("north-league", "North League", logo = "north-league.png")))
        val feed = SportsFeed(listOf(event("tomorrow", t + 86_400, "scheduled"), event("now", t + 900, "live")))
        // The first title adds FC and should still match; the second names the women's side, which
        // is expected to stay unmatched.
        val games = listOf(game("Harbour Rovers FC v Hill Athletic", t), game("Harbour Rovers v Hill Athletic Women", t))
        val (matched, other) = SportsFeeds.enrich(games, feed, leagues)

        assertEquals("now", matched.eventId)
        assertEquals(listOf("Harbour Rovers", "Hill Athletic"), matched.sides)
        assertEquals(listOf("ROV", "HIL"), matched.abbrs)
        assertEquals("2\u20131", matched.score)
        assertEquals(GameStatus.Live, matched.status)
        assertEquals("63'", matched.clock)
        assertEquals("North League", matched.leagueLabel)
        assertEquals("north-league.png", matched.leagueLogo)
        assertEquals(false, SportsOk.guessed(matched))
        assertNull(other.eventId, "another side of the club is another team")
    }
}
