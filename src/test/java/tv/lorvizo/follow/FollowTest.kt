/*
 * Tests the follow feature's pure helpers: spotting episodes added since the last look, choosing
 * what to watch next across seasons, merging two stored copies of a follow, and folding the same
 * show from two lists into one card. NewEpisodes.look returns a known value that the next call
 * takes back in, so the first test chains its calls in order. The s1 and s2 fixtures and the ep
 * helper build episode ids from the season id, "e" and the number, so ep(s1, 3) has id "s1e3".
 */
package tv.lorvizo.follow

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodSeason

class FollowTest {
    private val s1 = VodSeason("s1", 1, "Season 1")
    private val s2 = VodSeason("s2", 2, "Season 2")
    private fun ep(season: VodSeason, n: Int) = VodEpisode("${season.id}e$n", season.id, n, "Episode $n")

    @Test
    fun aNewEpisodeIsFoundAfterTheOneLastSeen() {
        // With an empty known value the first look reports nothing and only records episodes 1 and
        // 2 as seen.
        val first = NewEpisodes.look("", 0L, listOf(s1), s1, listOf(ep(s1, 1), ep(s1, 2)))
        assertEquals(emptyList(), first.added)
        // Only episode 3 is missing from first.known, so it is the only addition.
        val next = NewEpisodes.look(first.known, 1_000L, listOf(s1), s1, (1..3).map { ep(s1, it) })
        assertEquals(listOf(ep(s1, 3)), next.added)
        // The same list against next.known adds nothing, because the previous look already
        // recorded episode 3.
        val again = NewEpisodes.look(next.known, 2_000L, listOf(s1), s1, (1..3).map { ep(s1, it) })
        assertEquals(emptyList(), again.added)
        // A season never seen brings all its episodes.
        val season = NewEpisodes.look(again.known, 3_000L, listOf(s1, s2), s2, listOf(ep(s2, 1), ep(s2, 2)))
        assertEquals(listOf(ep(s2, 1), ep(s2, 2)), season.added)
    }

    @Test
    fun whatComesNextSkipsWatchedEpisodesAndCrossesSeasons() = runBlocking {
        val episodes = mapOf(s1 to (1..3).map { ep(s1, it) }, s2 to (1..2).map { ep(s2, it) })
        val watched = setOf("s1e3")
        val next = UpNext.after(
            UpNext.Done("s1", 1, "s1e1", 1), emptyList(),
            { s, e -> e.id in watched || UpNext.upToCovers(NewEpisodes.At(0, 9), s.number, e.number) },
            { listOf(s1, s2) }, { episodes.getValue(it) },
        )
        assertEquals(UpNext.Next(s1, ep(s1, 2)), next)
        // After s1e2, episode s1e3 is in the watched set, so the search moves on to season s2 and
        // expects its first episode.
        val after = UpNext.after(UpNext.Done("s1", 1, "s1e2", 2), emptyList(), { _, e -> e.id in watched },
            { listOf(s1, s2) }, { episodes.getValue(it) })
        assertEquals(UpNext.Next(s2, ep(s2, 1)), after)
        // s2e2 is the last episode of the last season, so nothing follows even though nothing is
        // marked watched.
        assertNull(UpNext.after(UpNext.Done("s2", 2, "s2e2", 2), emptyList(), { _, _ -> false }, { listOf(s1, s2) }, { episodes.getValue(it) }))
    }

    @Test
    fun twoCopiesOfAFollowMerge() {
        // mine was chosen at 200 and theirs at 100. The merge is expected to keep mine's up-to
        // mark and stopped flag, take newKey from theirs because mine has none, and join the known
        // episodes into {"a", "b"}.
        val mine = Follow(upToSeason = 2, upToEpisode = 4, chosenAt = 200, known = KnownEpisodes(setOf("s1"), setOf("a")).encode())
            .toJson("Show", "{}")
        val theirs = Follow(upToSeason = 1, upToEpisode = 9, stopped = true, chosenAt = 100, newKey = "e:x", newAt = 150,
            known = KnownEpisodes(setOf("s1"), setOf("b")).encode()).toJson("Show", "{}")
        // Each stored value goes in with its time. The second result, ahead, is true here. It is
        // false when a copy is merged with itself at the same time.
        val (merged, ahead) = Follow.mergeValues(mine, 200, theirs, 100)
        val f = Follow.of(merged, 0)!!
        assertEquals(Triple(2, 4, false), Triple(f.upToSeason, f.upToEpisode, f.stopped))
        assertEquals("e:x", f.newKey)
        assertEquals(setOf("a", "b"), KnownEpisodes.decode(f.known)!!.episodes)
        assertEquals(JsonPrimitive("Show"), merged["title"])
        assertEquals(true, ahead)
        assertEquals(false, Follow.mergeValues(theirs, 100, theirs, 100).second)
    }

    @Test
    fun oneCardAShow() {
        val show = VodItem("7", VodKind.Series, "The Show (2020)", year = 2020)
        val sameElsewhere = VodItem("x9", VodKind.Series, "the show", year = null)
        val rows = OneCard.rows(
            listOf("watching" to show, "done" to VodItem("8", VodKind.Series, "Other")),
            listOf(sameElsewhere, VodItem("8b", VodKind.Series, "Other")),
            { it.second }, { it }, { it.first == "watching" }, { it.first == "done" }, true,
        )
        // "The Show (2020)" from 2020 and "the show" with no year are expected to count as one
        // show. The watching row appears once, with its flag true. The done "Other" row does not
        // keep "8b" out of next.
        assertEquals(listOf(OneCard.Continuing("watching" to show, true)), rows.continuing)
        assertEquals(listOf("8b"), rows.next.map { it.id })
    }
}
