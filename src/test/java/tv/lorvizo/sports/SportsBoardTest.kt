/*
 * Builds a SportsBoard from games put in watch order at a fixed clock, with day boundaries and a
 * list of follows. The checks cover the section titles, the grouping under the follows, which
 * games appear and in what order.
 */
package tv.lorvizo.sports

import kotlin.test.Test
import kotlin.test.assertEquals

class SportsBoardTest {
    /**
     * A fixed epoch second, so the results do not depend on the real clock.
     */
    private val now = 1_700_000_000L
    private val tomorrow = now + 10 * 3600
    private val dayAfter = tomorrow + 86_400

    /**
     * Each game lasts two hours, and its title joins the sides with " v ".
     */
    private fun game(key: String, start: Long, sides: List<String>, league: String, unconfirmed: Boolean = false) =
        SportsGame(key, sides.joinToString(" v "), start, start + 7200, emptyList(), Sport.Football, sides,
            league = league, leagueLabel = league, unconfirmed = unconfirmed)

    @Test
    fun daySectionsWithTheFollowedTeamFirst() {
        val games = listOf(
            game("live", now - 600, listOf("Bay Rangers", "Lake Owls"), "Coast Cup"),
            game("evening", now + 3600, listOf("Harbour Rovers", "Hill Athletic"), "North League"),
            game("late", now + 5 * 3600, listOf("City", "United FC"), "North League"),
            game("tomorrow", tomorrow + 3600, listOf("United", "Vale Wanderers"), "Coast Cup"),
            game("later", dayAfter + 3600, listOf("United", "City"), "North League"),
            game("shaky", now + 1800, listOf("Lake Owls", "River Comets"), "Coast Cup", unconfirmed = true),
        )
        // The follows are the Coast Cup league and the team United, in that order.
        val board = SportsBoard.build(SportsGames.inWatchOrder(games, now), now, tomorrow, dayAfter,
            listOf(SportsFollow.league("Coast Cup"), SportsFollow(SportsFollow.Kind.Team, "United")), emptyList())

        // The live game opens the board, and the game after dayAfter gets no section.
        assertEquals(listOf(SportsText.live, SportsText.today, SportsText.tomorrow), board.sections.map { it.title })
        val today = board.sections[1].groups
        // "United FC" counts for the United follow, and a followed group is listed before one that
        // is not followed.
        assertEquals(listOf("United" to true, "North League" to false), today.map { it.title to it.following })
        assertEquals(listOf("late"), today[0].games.map { it.key })
        assertEquals(listOf("evening"), today[1].games.map { it.key })
        // The United v Vale Wanderers game is in the Coast Cup and involves United, so both
        // follows cover it.
        assertEquals("Coast Cup", board.sections[2].groups.single().title, "the first follow that covers a game takes it")
        // The unconfirmed game and the game after dayAfter are left out, and today's followed
        // group comes before the other group.
        assertEquals(listOf("live", "late", "evening", "tomorrow"), board.games.map { it.key })
    }
}
