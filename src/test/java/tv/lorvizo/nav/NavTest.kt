/*
 * Checks two pieces of navigation state. In NavStack, go adds a step, back returns the step left
 * behind, and going to a step already in the history cuts back to it. PlaySet tracks whether a
 * picture is in preview or full and what back does at each stage.
 */
package tv.lorvizo.nav

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NavTest {
    @Test
    fun navStackGoesBackAndForth() {
        val nav = NavStack<String, Unit>()
        nav.reset("home")
        nav.go("movies")
        nav.go("title")
        assertEquals("movies", nav.back()?.first)
        nav.go("series")
        assertEquals("series", nav.top)
        // Going to a step already in the history goes back to it.
        nav.go("home")
        assertEquals("home", nav.top)
        assertNull(nav.back())
        assertEquals("home", nav.top)

        // Steps that are the same place by [same] replace one another.
        val byPage = NavStack<Pair<String, Int>, Unit>({ a, b -> a.first == b.first })
        byPage.reset("live" to 0)
        byPage.go("guide" to 1)
        byPage.go("guide" to 2)
        assertEquals("guide" to 2, byPage.top)
        assertEquals("live" to 0, byPage.back()?.first)
    }

    @Test
    fun playSetBackReturnsToWhereThePictureCameFrom() {
        val set = PlaySet<String, Int>()
        // Item 2 sits at index 2 of three, so stepping forward gives null, and stepping back gives
        // 2, the item at index 1. After full, back goes to the preview and then to the page.
        assertEquals(PlaySet.Stage.Preview, set.play("search", listOf(1, 2, 3), 2, previews = true, fill = false, adult = false))
        assertNull(set.step(1))
        assertEquals(2, set.step(-1))
        set.full()
        assertEquals(PlaySet.Back.ToPreview, set.back())
        assertEquals(PlaySet.Back.ToPage, set.back())

        // With fill, play starts in Full and back goes straight to the page. Leaving for the same
        // page returns false, and leaving for another page returns true and clears the menu.
        assertEquals(PlaySet.Stage.Full, set.play("search", listOf(1), 0, previews = true, fill = true, adult = false))
        assertEquals(PlaySet.Back.ToPage, set.back())
        assertEquals(false, set.leave("search"))
        assertEquals(true, set.leave("home"))
        assertNull(set.menu)
        assertEquals(PlaySet.Back.None, set.back())
    }
}
