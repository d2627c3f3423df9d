/*
 * Checks shared watching built on synced rows. Sharing a show moves its progress rows to a shared
 * place, and seen and target then read and write there. Leaving hands the place back. start
 * decides whether to ask before watching alone, and cardLine builds the card's line.
 */
package tv.lorvizo.together

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.account.SyncItem

class TogetherTest {
    private val key = Together.showKey("fp", "series", "42")
    private val episode = SyncItem("ann", "progress", "fp/episode/e7", buildJsonObject { put("seriesId", "42"); put("positionMs", 90) }, 10)
    private val other = SyncItem("ann", "progress", "fp/movie/9", JsonPrimitive(1), 10)

    /** Rows as a store keeps them: the newest row per owner, kind and key. */
    private fun apply(rows: List<SyncItem>, changes: List<SyncItem>) =
        (rows + changes).associateBy { Triple(it.profileId, it.kind, it.key) }.values.toList()

    @Test
    fun sharingMovesThePlaceAndLeavingGivesItBack() {
        // Sharing with Ann alone is expected to fail.
        assertFailsWith<IllegalArgumentException> { Together.share(null, key, "Show", null, listOf("ann"), "ann", listOf(episode), 20) }
        var rows = apply(listOf(episode, other), Together.share(null, key, "Show", null, listOf("ann", "ben"), "ann", listOf(episode, other), 20))
        val shows = Together.shows(rows, setOf("ann", "ben"))
        assertEquals(listOf(listOf("ann", "ben")), shows.map { it.profiles })
        // Both see the one shared place; Ann's own movie place stays hers alone.
        assertEquals(setOf("fp/episode/e7", "fp/movie/9"), Together.seen("ann", "progress", rows, shows).map { it.key }.toSet())
        assertEquals(listOf("fp/episode/e7"), Together.seen("ben", "progress", rows, shows).map { it.key })
        // Ben writing the shared episode is expected to target the empty owner with kind
        // tprogress, while Ann's movie row still goes to her own progress.
        assertEquals("" to "tprogress", Together.target("ben", "progress", episode.key, episode.value, shows))
        assertEquals("ann" to "progress", Together.target("ann", "progress", other.key, other.value, shows))

        // Ben leaving ends the show for both; afterwards each still sees the episode place, and
        // Ann keeps her movie too.
        rows = apply(rows, Together.leave(shows.single(), "ben", rows, 30))
        assertEquals(emptyList(), Together.shows(rows, null))
        assertEquals(listOf("fp/episode/e7"), Together.seen("ben", "progress", rows, emptyList()).map { it.key })
        assertEquals(setOf("fp/episode/e7", "fp/movie/9"), Together.seen("ann", "progress", rows, emptyList()).map { it.key }.toSet())
    }

    @Test
    fun askingBeforeWatchingAlone() {
        val show = SharedShow(key, "fp", "Show", null, listOf("ann", "ben"), askAlone = true)
        assertEquals(Together.Start.Ask(listOf("ben")), Together.start(show, "ann"))
        assertEquals(Together.Start.Together, Together.start(show.copy(askAlone = false), "ann"))
        val peek = Peek(key, "ben", 1, 3, 0, 50)
        // With the time 40 the peek is part of the line; at 60, with two names and no episode, it
        // is left out.
        assertEquals("With Ben · S1 E2 · Ben peeked at S1 E3", Together.cardLine(listOf("Ben"), "S1 E2", "Ben" to peek, 40))
        assertEquals("With Ben and Cleo", Together.cardLine(listOf("Ben", "Cleo"), null, "Ben" to peek, 60))
    }
}
