/*
 * Tests the player's rules as plain objects fed with counters and times. FreezeRules tells a
 * frozen picture from a full stall. RestartBudget limits restarts within a sliding window.
 * SleepTimer covers the choices, the stop times they give, and when to warn. The last test covers
 * catch-up places and when they expire.
 */
package tv.lorvizo.player

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlayerRulesTest {
    @Test
    fun aPictureThatStopsWhileTheSoundPlaysIsFrozenAndNothingMovingIsStalled() {
        // Each read passes two picture counters and two sound counters. Sound that keeps moving
        // while the picture stands still for FROZEN_READS reads is judged Frozen. After a hold,
        // STALLED_READS reads with nothing moving are judged Stalled.
        val rules = FreezeRules()
        var shown = 0
        var sound = 0
        repeat(3) { rules.read(++shown, shown, ++sound, sound) }
        assertNull(rules.judge())
        repeat(FreezeRules.FROZEN_READS) { rules.read(shown, shown, ++sound, sound) }
        assertEquals(FreezeRules.Problem.Frozen, rules.judge())

        // Held (a pause), then nothing moves at all.
        rules.hold()
        rules.read(shown, shown, sound, sound)
        repeat(FreezeRules.STALLED_READS) { assertNull(rules.judge()); rules.read(shown, shown, sound, sound) }
        assertEquals(FreezeRules.Problem.Stalled, rules.judge())
        // A player that started over (counters back to zero) is not judged on the old counts.
        assertEquals(1, rules.read(1, 1, 1, 1))
        assertNull(rules.judge())
    }

    @Test
    fun theRestartBudgetAllowsThreeRestartsInTwoMinutes() {
        // Spends at 0, 10 s and 20 s pass. The one at 30 s is refused but still counted, making 4.
        // At 135 s the 120 s window starts at 15 s, so only the spends at 20 s and 30 s remain and
        // the new spend passes.
        val budget = RestartBudget()
        assertTrue(budget.spend(0) && budget.spend(10_000) && budget.spend(20_000))
        assertFalse(budget.spend(30_000))
        assertEquals(4, budget.count)
        // The first two fall out of the window.
        assertTrue(budget.spend(135_000))
        budget.clear()
        assertEquals(0, budget.count)
    }

    @Test
    fun theSleepTimerStepsThroughItsChoicesWarnsAndStops() {
        val now = 1_000_000L
        val choices = SleepTimer.choices(endOfThisAvailable = true)
        assertEquals(SleepTimer.Choice.Off, choices.first())
        assertEquals(SleepTimer.Choice.EndOfThis, choices.last())
        assertEquals(SleepTimer.Choice.Off, SleepTimer.next(choices.last(), endOfThisAvailable = true))
        // Without an end of this, the last minutes choice wraps round to Off.
        assertEquals(SleepTimer.Choice.Off, SleepTimer.next(SleepTimer.Choice.Minutes(120), endOfThisAvailable = false))

        // 30 minutes is 1_800_000 ms after now. EndOfThis has no fixed stop, so stopAt gives null
        // for it.
        val stop = SleepTimer.stopAt(SleepTimer.Choice.Minutes(30), now, null)!!
        assertEquals(now + 30 * 60_000, stop)
        assertNull(SleepTimer.stopAt(SleepTimer.Choice.EndOfThis, now, null))
        // Behind live at 100 s into a programme ending at 400 s: 300 s from now.
        assertEquals(now + 300_000, SleepTimer.endOfProgramme(now, 100, 400))
        // From 3_540_000 to 3_600_000 is 60 s left in the title.
        assertEquals(now + 60_000, SleepTimer.endOfTitle(now, 3_540_000, 3_600_000))

        // With 30 s left and no warning yet, the timer warns. Once warned it waits, and at the
        // stop time it stops.
        assertEquals(SleepTimer.Tick.Wait, SleepTimer.tick(stop, now, warned = false))
        assertEquals(SleepTimer.Tick.Warn, SleepTimer.tick(stop, stop - 30_000, warned = false))
        assertEquals(SleepTimer.Tick.Wait, SleepTimer.tick(stop, stop - 30_000, warned = true))
        assertEquals(SleepTimer.Tick.Stop, SleepTimer.tick(stop, stop, warned = true))
        assertEquals("End of this programme", SleepTimer.label(SleepTimer.Choice.EndOfThis, live = true))
    }

    @Test
    fun aCatchUpPlaceRoundTripsAndExpiresWithTheArchive() {
        // The id joins the channel and the start time. The position is 1_090 − 1_000 = 90 s, or
        // 90_000 ms. A 24-hour archive expires at 1_000 + 86_400 s. parse rejects a plain file URL
        // and a catch-up string in the wrong shape.
        val place = Recordings.placeAt(channelId = "ch/7", archiveHours = 24, startSec = 1_000, stopSec = 4_600, atSec = 1_090, nowSec = 2_000)!!
        assertEquals("ch/7@1000", place.id)
        assertEquals(90_000, place.positionMs)
        assertFalse(place.finished)
        val play = CatchupPlay.parse(place.play.encode())
        assertEquals(place.play, play)
        assertFalse(play!!.expired(1_000 + 24 * 3600 - 1))
        assertTrue(play.expired(1_000 + 24 * 3600))
        assertNull(CatchupPlay.parse("http://provider/movie/1.mp4"))
        assertNull(CatchupPlay.parse("catchup/1000/x/2000/ch"))

        // A place is offered only on its own channel.
        assertTrue(Recordings.offers(play, "ch/7", watched = false, updatedAtMs = 1_500_000, nowMs = 2_000_000))
        assertFalse(Recordings.offers(play, "ch/8", watched = false, updatedAtMs = 1_500_000, nowMs = 2_000_000))
        // Nothing worth keeping: no archive, or a programme already gone from it.
        assertNull(Recordings.placeAt(channelId = "ch/7", archiveHours = 0, startSec = 1_000, stopSec = 4_600, atSec = 1_090, nowSec = 2_000))
        // A one-hour archive ends at 4_600, which is already now, so no place is kept.
        assertNull(Recordings.placeAt(channelId = "ch/7", archiveHours = 1, startSec = 1_000, stopSec = 4_600, atSec = 1_090, nowSec = 4_600))
    }
}
