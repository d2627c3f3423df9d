/*
 * Checks that dayAndTime gives only the clock for today, a short weekday for a day before or two
 * days after, and a date for a day two weeks off; at() uses the device's zone, so the test holds
 * in any zone.
 */
package tv.lorvizo.time

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals

class DeviceTimeTest {
    private fun at(day: Int, hour: Int) =
        LocalDateTime.of(2024, 3, day, hour, 30).atZone(ZoneId.systemDefault()).toEpochSecond()

    @Test
    fun dayAndTimeNamesTheDayOnlyWhenItIsNotToday() {
        val en = Locale.ENGLISH
        val now = at(13, 12) // a Wednesday
        fun clock(s: Long) = DeviceTime.clock(s, en)
        assertEquals(clock(at(13, 21)), DeviceTime.dayAndTime(at(13, 21), now, en))
        assertEquals("Fri " + clock(at(15, 9)), DeviceTime.dayAndTime(at(15, 9), now, en))
        assertEquals("Tue " + clock(at(12, 23)), DeviceTime.dayAndTime(at(12, 23), now, en))
        assertEquals(DeviceTime.date(at(28, 9), en) + " " + clock(at(28, 9)), DeviceTime.dayAndTime(at(28, 9), now, en))
    }
}
