/*
 * Checks how programme listings become games and how copies of a channel are folded. Five listings
 * are expected to give one live game on three channels, one replay and no game for the magazine
 * show. Folding keeps one channel per group of copies. Motorsport games are marked unconfirmed
 * when a known calendar has no session for them.
 */
package tv.lorvizo.sports

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SportsGamesTest {
    private val one = SportsChannel("one", "Sport One", 1)
    private val arena = SportsChannel("arena", "Arena 3", 3)
    private val oneHd = SportsChannel("one-hd", "Sport One HD", 5)
    private val t = 1_700_000_000L

    private fun p(ch: SportsChannel, title: String, start: Long, stop: Long = start + 7200) =
        SportsProgramme(ch, "Sports", title, "Football", start, stop)

    @Test
    fun programmesBecomeGamesWithCopiesFolded() {
        // The three live airings differ in wording and start by up to 15 minutes, yet are expected
        // to merge. The game keeps the earliest start, t-900, and the league from the prefix. Its
        // airings are expected as one, arena, Sport One HD, which follows their numbers 1, 3 and
        // 5.
        val programmes = listOf(
            p(oneHd, "City vs United", t),
            p(one, "LIVE: North League: City v United", t - 900),
            p(arena, "City v United", t + 300),
            p(arena, "City v United (R)", t + 10_800),
            p(one, "Sports Desk", t + 7200, t + 10_800),
        )
        val games = SportsGames.of(programmes, t)
        val live = games.single { !it.isReplay }
        assertEquals(listOf("City", "United"), live.sides)
        assertEquals("North League", live.league)
        assertEquals(t - 900, live.start)
        assertEquals(listOf(one, arena, oneHd), live.airings.map { it.channel })
        assertTrue(games.single { it.isReplay }.airings.single().channel == arena)
        assertEquals(2, games.size, "the magazine is no game")

        val copyOf = mapOf("one" to "sport-one", "one-hd" to "sport-one")
        // Both Sport One channels fall in group sport-one, and picking one-hd for it is expected
        // to keep only that copy beside arena; a picker that hands back the group id names no
        // channel, and one is then the copy kept.
        val picked = SportsGames.folded(games, { copyOf[it.id] }, { mapOf("sport-one" to "one-hd")[it] })
        assertEquals(listOf(arena, oneHd), picked.single { !it.isReplay }.airings.map { it.channel })
        val unpicked = SportsGames.folded(games, { copyOf[it.id] }, { it })
        assertEquals(listOf(one, arena), unpicked.single { !it.isReplay }.airings.map { it.channel })
    }

    @Test
    fun motorsportWithoutASessionIsUnconfirmed() {
        val race = p(one, "Formula Apex: Harbour Grand Prix Race", t)
        val show = p(arena, "Formula Apex: Harbour Grand Prix Qualifying", t + 86_400)
        // The calendar holds only a race session ten minutes after the race listing; the race is
        // expected confirmed and the qualifying listing a day later unconfirmed.
        val series = MotorsportSeries("Formula Apex", weekend = F1Weekend(sessions = listOf(F1Session("r", "race", "Race", t + 600))))
        val games = SportsGames.confirmMotorsport(SportsGames.of(listOf(race, show), t), listOf(series), t)
        assertEquals(listOf(false, true), games.sortedBy { it.start }.map { it.unconfirmed })
        // With an empty series list the games are expected back unchanged.
        assertEquals(games, SportsGames.confirmMotorsport(games, emptyList(), t), "no calendar, no judgement")
    }

    @Test
    fun motorsportOfASeriesWithoutItsCalendarStaysAsItIs() {
        val games = SportsGames.of(listOf(p(one, "Formula Apex: Harbour Grand Prix Race", t)), t)
        // A known series with no weekend leaves the race confirmed.
        assertEquals(listOf(false), SportsGames.confirmMotorsport(games, listOf(MotorsportSeries("Formula Apex")), t).map { it.unconfirmed })
    }
}
