/*
 * Checks how VodGroups applies stored marks to VOD categories. The marks are a sort key, a custom
 * name, hidden and locked, stored under a newer profile/kind/id key or an older profile/id key.
 * The test reads the marks, orders the rows, builds the group list, moves a group and lists the
 * keys a write must touch.
 */
package tv.lorvizo.source

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.lineup.LineupSync
import kotlin.test.Test
import kotlin.test.assertEquals

class VodGroupsTest {
    /**
     * Booleans and ints become their own JSON primitives, and any other value becomes a string.
     */
    private fun row(vararg kv: Pair<String, Any>) = JsonObject(kv.associate { (k, v) ->
        k to if (v is Boolean) JsonPrimitive(v) else if (v is Int) JsonPrimitive(v) else JsonPrimitive(v.toString())
    })

    @Test fun `stored marks in both key shapes order, rename, hide and lock the rows`() {
        val stored = mapOf(
            "fp/movie/m:1" to row("sortKey" to 1),
            "fp/m:1" to row("hidden" to true),          // older shape, overruled by the newer key
            "fp/m:2" to row("name" to "Mine", "sortKey" to 0),
            "fp/movie/m:3" to row("hidden" to true),
            "fp/movie/m:4" to row("locked" to true),
            "fp/series/s:9" to row("hidden" to true),
            "other/movie/m:5" to row("hidden" to true),
        )
        // Keys for the series kind or another profile are ignored, and m:1 takes its row from the
        // newer key, so it is not hidden.
        val marks = VodGroups.marksOf(stored, "fp", VodKind.Movie)
        assertEquals(setOf("m:1", "m:2", "m:3", "m:4"), marks.keys)
        val ids = listOf("m:1", "m:2", "m:3", "m:4", "m:5")
        // Hidden m:3 and locked m:4 are left out, m:2 (sort key 0) comes before m:1 (1), unmarked
        // m:5 goes last, and each id is paired with its custom name or null.
        assertEquals(listOf("m:2" to "Mine", "m:1" to null, "m:5" to null), VodGroups.rows(ids, marks, open = emptySet(), lockedOut = false))
        // Opening m:4 brings it back among the rows.
        assertEquals(listOf("m:2", "m:1", "m:4", "m:5"), VodGroups.rows(ids, marks, setOf("m:4"), lockedOut = false).map { it.first })

        val cats = ids.map { VodGroups.Category(it, "Cat $it", it == "m:5", 10, false) } + VodGroups.Category("s:9", "Shows", false, 3, false)
        // m:3 is hidden, the series category s:9 does not belong to the Movie kind, and m:5, the
        // only category whose third field is true, is dropped while adult is false.
        val groups = VodGroups.list(VodKind.Movie, cats, emptyMap(), adult = false, marks = marks)
        assertEquals(listOf("m:2", "m:1", "m:4"), groups.map { it.id })
        assertEquals("Mine" to "Cat m:2", groups[0].title to groups[0].providerTitle)
        // Moving the group at index 2 (m:4) up by two places gives new sort keys 0, 1 and 2.
        assertEquals(listOf("m:4" to 0, "m:2" to 1, "m:1" to 2), VodGroups.moved(groups, 2, -2, marks))
        // The older key is written as well because it already exists in the store.
        assertEquals(listOf("fp/movie/m:2", "fp/m:2"), VodGroups.writeKeys("fp", VodKind.Movie, "m:2") { it in stored })
    }
}
