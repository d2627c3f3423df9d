/*
 * Checks small shared helpers: bytes written as hex text, SHA-256, the module matrix of a QR code,
 * and day arithmetic in the default time zone. The clock test swaps the JVM's default zone and
 * restores it in finally, so other tests in the same JVM see the zone they started with.
 */
package tv.lorvizo.screens.compat

import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CompatTest {

    @Test
    fun hexKeepsTwoLowercaseDigitsPerByte() {
        // Bytes are written by their unsigned value and padded to two digits, so 10 becomes 0a, -1
        // becomes ff and -128 becomes 80.
        assertEquals("000aff7f80", byteArrayOf(0, 10, -1, 127, -128).hex())
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            sha256Of("abc".encodeToByteArray()).hex()
        )
    }

    @Test
    fun qrMatrixHasNoQuietZoneAndItsFinderPatterns() {
        // The matrix is a square of booleans indexed [y][x], with true for a dark module.
        val m = qrMatrix("https://accounts.example/link/ABC123")
        assertEquals(m.size, m[0].size)
        // The smallest QR version is 21 modules a side, and each version above it adds 4.
        assertTrue((m.size - 21) % 4 == 0, "a QR side is 21 + 4k modules")
        // Each corner but the bottom right starts a finder: a dark ring, a light ring, a dark core.
        for ((x0, y0) in listOf(0 to 0, m.size - 7 to 0, 0 to m.size - 7)) {
            assertTrue(m[y0][x0] && m[y0 + 6][x0 + 6], "outer ring at $x0,$y0")
            assertTrue(!m[y0 + 1][x0 + 1] && !m[y0 + 5][x0 + 5], "light ring at $x0,$y0")
            assertTrue(m[y0 + 3][x0 + 3], "core at $x0,$y0")
        }
    }

    @Test
    fun dayHelpersFollowTheLocalClockAcrossADaylightSavingChange() {
        val before = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
        try {
            // 2026-03-29 is 23 hours long in London: the clocks go from 01:00 to 02:00.
            val noon = 1774782000L // 2026-03-29 12:00 BST
            // With London as the default zone, startOfDay takes an instant in Unix seconds back to
            // local midnight.
            val midnight = startOfDay(noon)
            assertEquals(1774742400L, midnight) // 00:00 GMT
            // On this day dayAfter lands 23 hours later, not 24, because it follows the local
            // clock rather than adding a fixed length.
            assertEquals(midnight + 23 * 3600, dayAfter(midnight))
            // atHour counts wall-clock hours, so hour 21 falls 20 hours after midnight once the
            // clocks have jumped an hour forward.
            assertEquals(midnight + 20 * 3600, atHour(midnight, 21), "21:00 BST is 20 hours after midnight")
            // zoneOffsetSeconds takes milliseconds, hence the * 1000; the offset is 0 at midnight
            // and 3600 by noon.
            assertEquals(0, zoneOffsetSeconds(midnight * 1000))
            assertEquals(3600, zoneOffsetSeconds(noon * 1000))
        } finally {
            TimeZone.setDefault(before)
        }
    }
}
