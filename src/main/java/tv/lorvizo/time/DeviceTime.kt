package tv.lorvizo.time

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Epoch seconds as local text, in the device's zone. Names of days and months come from the
 * words' [Locale]; when the device speaks the same language, its own region's clock is kept
 * (24-hour or AM/PM).
 */
object DeviceTime {
    /** "21:30" or "9:30 PM". */
    fun clock(seconds: Long, locale: Locale): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(formats(locale)).format(at(seconds))

    /** "12 Mar 2024", or as the locale writes a medium date. */
    fun date(seconds: Long, locale: Locale): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(formats(locale)).format(at(seconds))

    /**
     * The clock alone for a time on the day of [nowSeconds]; the short weekday and the clock within
     * six days either side ("Mon 21:30"); the date and the clock further off.
     */
    fun dayAndTime(seconds: Long, nowSeconds: Long, locale: Locale): String {
        val days = ChronoUnit.DAYS.between(at(nowSeconds).toLocalDate(), at(seconds).toLocalDate())
        return when {
            days == 0L -> clock(seconds, locale)
            days in -6..6 -> DateTimeFormatter.ofPattern("EEE", locale).format(at(seconds)) + " " + clock(seconds, locale)
            else -> date(seconds, locale) + " " + clock(seconds, locale)
        }
    }

    private fun at(seconds: Long): ZonedDateTime = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault())

    private fun formats(locale: Locale): Locale =
        Locale.getDefault(Locale.Category.FORMAT).takeIf { it.language == locale.language } ?: locale
}
