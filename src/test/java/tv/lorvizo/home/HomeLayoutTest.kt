package tv.lorvizo.home

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class HomeLayoutTest {
    private val layout = HomeLayout(true, listOf("continue" to true, "channels" to true, "myList" to false))

    private fun HomeLayout.ids() = rows.map { it.first }

    @Test
    fun rowsMoveAndStopAtTheEnds() {
        assertEquals(listOf("channels", "continue", "myList"), layout.moved("channels", -1).ids())
        assertEquals(listOf("continue", "myList", "channels"), layout.moved("channels", 5).ids())
        assertEquals(layout, layout.moved("continue", -1))
        assertEquals(layout, layout.moved("nowhere", 1))
        // The on/off state travels with the row.
        assertEquals(listOf("myList"), layout.moved("myList", -2).with("myList", true).with("continue", false)
            .with("channels", false).shown.map { it.id })
    }

    @Test
    fun aStoredLayoutTakesInNewRowsWhereTheyBelong() {
        val stored = HomeLayout.fromJson(layout.toJson())!!
        assertEquals(layout, stored)
        val merged = HomeLayout.merge(stored, kids = true)
        val ids = merged.layout.ids()
        // newEpisodes comes in after continue, its neighbour in the first order.
        assertEquals(listOf("continue", "newEpisodes", "channels"), ids.take(3))
        assertEquals(HomeRow.all.size, ids.size)
        // In a kids profile the rows that start off come in off, and only the ones on are announced.
        assertEquals(false, merged.layout.isOn("sports"))
        assertEquals(HomeRow.all.filter { it.kids && it.id !in layout.ids() }.map { it.id }, merged.arrived.map { it.id })
        assertEquals(HomeLayout.Merged(HomeLayout.default(false), emptyList()), HomeLayout.merge(null, false))
        assertNull(HomeLayout.fromJson(null))
    }
}
