/*
 * Checks that Store data outlives a restart, for Prefs settings and Library continue-watching
 * places. A restart is made by flushing one Store and opening a new one on the same folder. Prefs
 * and Library take the profile, and Library also the offering, as lambdas, so one folder keeps
 * separate places per profile and offering.
 */
package tv.lorvizo.screens.data

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

class StoreTest {
    private val dir = createTempDirectory().toFile()

    /** A new Store on the same folder, as after a restart. */
    private fun restart(old: Store) = old.flush().let { Store(dir) }

    @Test fun `settings and their push marks outlive a restart`() {
        val store = Store(dir)
        Prefs(store) { "p1" }.apply { bufferMs = 8_000; captionSize = "Large" }
        // restart flushes the old Store before opening the new one, so the new Store reads what
        // was written.
        val again = restart(store)
        val prefs = Prefs(again) { "p1" }
        assertEquals(8_000 to "Large", prefs.bufferMs to prefs.captionSize)
        // Written but never pushed: the synced one still waits for the push.
        assertTrue(again.pending().any { it.key == "captionSize" })
    }

    @Test fun `a continue-watching place is saved and read back`() {
        val store = Store(dir)
        val film = VodItem("42", VodKind.Movie, "Paper Cities", play = "http://127.0.0.1:9/movie/ann/secret/42.mp4")
        Library(store, { "p1" }, { "fp1" }).savePlace(film, 600_000, 5_400_000, watched = false)
        val library = Library(restart(store), { "p1" }, { "fp1" })
        val place = library.places().single()
        // The key joins the offering, the kind and the item id: fp1/movie/42.
        assertEquals(Triple("fp1/movie/42", 600_000L, 5_400_000L), Triple(place.key, place.positionMs, place.durationMs))
        assertEquals(place, library.placeOf(film))
        // The saved play address must not contain the secret segment of the item's address.
        assertTrue("secret" !in place.play, place.play)
        // Places belong to their offering and their profile.
        assertTrue(Library(store, { "p1" }, { "fp2" }).places().isEmpty() && Library(store, { "p2" }, { "fp1" }).places().isEmpty())
    }
}
