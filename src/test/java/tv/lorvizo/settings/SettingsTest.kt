/*
 * Checks two settings helpers on plain values: StartPlace.land, which picks where the app opens,
 * together with JSON round trips of the saved places, and ProfileSettings.copyIn, which copies
 * settings without a profile into each profile once.
 */
package tv.lorvizo.settings

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.account.SyncItem
import tv.lorvizo.settings.StartPlace.Landing

class SettingsTest {
    private val last = LastPlace.Channel("fp1", "ch7", "news", "News 7")
    private val place = StartPlace.Place(StartPlace.Screen.Movies, "fp1", "m:3")

    @Test
    fun theAppLandsWhereTheViewerWasLast() {
        // With the place stamped 100 and the last channel 200 the channel wins, and at 300 the
        // place wins; a false first flag always gives Home, and with no place and the last flag
        // true the channel becomes a Live browse on its group.
        assertEquals(Landing.Channel(last), StartPlace.land(true, place, 100, last, 200, false))
        assertEquals(Landing.Browse(StartPlace.Screen.Movies, "fp1", "m:3"), StartPlace.land(true, place, 300, last, 200, false))
        assertEquals(Landing.Browse(StartPlace.Screen.Live, "fp1", "news"), StartPlace.land(true, null, 0, last, 200, true))
        assertEquals(Landing.Home, StartPlace.land(false, place, 300, last, 200, false))
        assertEquals(place, StartPlace.Place.of(place.toJson()))
        assertEquals(last, LastPlace.Channel.of(last.toJson()))
    }

    @Test
    fun settingsWithoutAProfileAreCopiedIntoEachProfileOnce() {
        val items = listOf(
            SyncItem("", "setting", "accent", JsonPrimitive("Blue"), 1),
            SyncItem("", "setting", "guideKeepDays", JsonPrimitive(7), 1),
            SyncItem("p2", "setting", "accent", JsonPrimitive("Red"), 1),
        )
        // Only p1 receives the blue accent, because p2 already has one, and guideKeepDays reaches
        // no profile; a migrated marker with an empty profile is added at the same stamp, 50.
        val copied = ProfileSettings.copyIn(items, listOf("p1", "p2"), 50)
        assertEquals(
            listOf(SyncItem("p1", "setting", "accent", JsonPrimitive("Blue"), 50), SyncItem("", "migrated", "settings", JsonPrimitive(true), 50)),
            copied,
        )
        // Given its own output back, copyIn adds nothing at a later stamp.
        assertEquals(emptyList(), ProfileSettings.copyIn(items + copied, listOf("p1", "p2"), 60))
    }
}
