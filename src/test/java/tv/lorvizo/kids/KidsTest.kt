/*
 * Checks two pieces of kids-mode timekeeping. KidsRetentionAnchor moves a trusted wall time
 * forward by steady-clock time, but only within the run that set it. KidsSync.expired drops
 * day-stamped rows once their day has passed.
 */
package tv.lorvizo.kids

import kotlin.test.Test
import kotlin.test.assertEquals

class KidsTest {
    @Test
    fun theKidsClockOnlyMovesOnWithinTheProcessThatTrustedIt() {
        val anchor = KidsRetentionAnchor(1_000_000L, 500L, "run-1")
        // 1_000_000 plus (2_500 − 500) of steady time gives 1_002_000.
        assertEquals(1_002_000L, anchor.now(2_500L, "run-1"))
        // Another run, or a steady clock read before the anchor, can't count from it.
        assertEquals(1_000_000L, anchor.now(9_999_999L, "run-2"))
        assertEquals(1_000_000L, anchor.now(100L, "run-1"))
        assertEquals(0L, KidsRetentionAnchor(0L, 0L, null).now(5L, "run-1"))
    }

    @Test
    fun dayRowsOfTheKidsStateExpireAfterTheirDay() {
        val may2 = 19_845L * 86_400_000L // 2024-05-02, 00:00 UTC
        assertEquals(true, KidsSync.expired("kidnow", "used:2024-05-01", may2))
        // A row stays fresh through the last millisecond of its own day. Rows without a day, and
        // rows of other kinds, do not expire here.
        assertEquals(false, KidsSync.expired("kidnow", "used:2024-05-02", may2 + 86_399_999L))
        assertEquals(false, KidsSync.expired("kidnow", "pause", may2))
        assertEquals(false, KidsSync.expired("progress", "used:2024-05-01", may2))
    }
}
