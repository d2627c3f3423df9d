/*
 * Checks that enriching a game with a feed event keeps the side order of the programme title, not
 * the feed's home and away order. One final event, Harbour Rovers 2 and Hill Athletic 1, is
 * matched to titles naming the teams either way round. A score read back from the tape for a
 * delayed stream is expected in that same order.
 */
package tv.lorvizo.sports

import kotlin.test.Test
import kotlin.test.assertEquals

class SportsFeedsOrderTest {
    private val t = 1_700_000_000L
    private val event = SportsFeed.Event("g-finished", "football", "north-league", t, "final",
        away = SportsFeed.Team("Hill Athletic", "HIL", "athletic.png", "1"),
        home = SportsFeed.Team("Harbour Rovers", "ROV", "rovers.png", "2"))

    /**
     * Makes one programme on channel two from the title, turns it into games at time t and
     * enriches them with the single event; single() fails unless exactly one game results.
     */
    private fun game(title: String) = SportsFeeds.enrich(
        SportsGames.of(listOf(SportsProgramme(SportsChannel("two", "Sport Two", 2), null, title, "Football", t, t + 7200)), t),
        SportsFeed(listOf(event)), SportsLeagues(),
    ).single()

    private fun shown(title: String) = game(title).let { Triple(it.sides, it.logos, it.score) }

    @Test
    fun sidesCrestsAndScoreKeepTheOrderOfTheTitle() {
        assertEquals(Triple(listOf("Harbour Rovers", "Hill Athletic"), listOf("rovers.png", "athletic.png"), "2\u20131"),
            shown("Harbour Rovers v Hill Athletic"))
        assertEquals(Triple(listOf("Hill Athletic", "Harbour Rovers"), listOf("athletic.png", "rovers.png"), "1\u20132"),
            shown("Hill Athletic v Harbour Rovers"))
        // A delayed stream's score, from the tape, reads the same way.
        val tape = ScoreTape().record(SportsFeed(listOf(event)), t + 100)
        // The tape records the event at t+100, and at t+200 a 30 s delay puts the picture at
        // t+170. The taped score applies there, written Hill first as the title is.
        assertEquals("1\u20132", SportsSpoilers.apply(listOf(game("Hill Athletic v Harbour Rovers")), SportsPrefs(), emptySet(), t + 200, tape) { 30 }.single().score)
    }
}
