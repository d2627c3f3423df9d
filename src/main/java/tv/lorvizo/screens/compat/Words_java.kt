package tv.lorvizo.screens.compat

import tv.lorvizo.time.DeviceTime
import tv.lorvizo.words.getLocale
import tv.lorvizo.words.w
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Uses the JVM default locale, so digits may differ from formatInWords.
 */
internal fun String.format(vararg args: Any): String =
    String.format(this, *args)

/** Formats against the word locale. */
internal fun String.formatInWords(vararg args: Any): String =
    String.format(w.getLocale(), this, *args)

@JvmName("formatPattern") internal fun format(pattern: String, vararg args: Any) = pattern.format(*args)

@JvmName("formatPatternInWords") internal fun formatInWords(pattern: String, vararg args: Any) = pattern.formatInWords(*args)

/** Locale grouping ("12,345"). */
internal fun wordsInteger(n: Int): String =
    NumberFormat.getIntegerInstance(w.getLocale()).format(n)

/** A date in the word locale. */
internal fun wordsDate(epochMs: Long, pattern: String): String =
    SimpleDateFormat(pattern, w.getLocale()).format(Date(epochMs))

internal fun clockText(seconds: Long): String =
    DeviceTime.clock(seconds, w.getLocale())

internal fun dateText(seconds: Long): String =
    DeviceTime.date(seconds, w.getLocale())

internal fun dayAndTimeText(seconds: Long, nowSeconds: Long): String =
    DeviceTime.dayAndTime(seconds, nowSeconds, w.getLocale())

/** The language's name, in the language of the words. */
internal fun languageDisplayName(code: String): String =
    Locale.forLanguageTag(code).getDisplayLanguage(w.getLocale())

/** The runtime's country code. */
internal fun deviceCountry(): String = Locale.getDefault().country

/** The runtime's own locale tag. */
internal fun deviceLanguageTag(): String = Locale.getDefault().toLanguageTag()

/** Strong right-to-left characters, by JVM directionality. */
internal fun isRightToLeft(c: Char): Boolean =
    when (Character.getDirectionality(c)) {
        // Only strong right-to-left letters count; digits, neutrals and weak characters give
        // false.
        Character.DIRECTIONALITY_RIGHT_TO_LEFT,
        Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> true
        else -> false
    }

@JvmName("charIsRightToLeft") internal fun Char.isRightToLeft() = isRightToLeft(this)

/** A local calendar day. */
internal fun localEpochDay(epochMs: Long): Long =
    Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

/** Today as a local calendar day. */
internal fun todayEpochDay(): Long = java.time.LocalDate.now().toEpochDay()

/** Local midnight [daysAhead] from today, in epoch seconds. */
internal fun startOfDayFromToday(daysAhead: Int): Long {
    // One zone read keeps today's date and its midnight consistent; atStartOfDay copes with
    // midnights skipped by a shift.
    val zone = ZoneId.systemDefault()
    return java.time.LocalDate.now(zone).plusDays(daysAhead.toLong())
        .atStartOfDay(zone).toEpochSecond()
}

/** Local midnight, in epoch seconds. */
internal fun startOfDay(seconds: Long): Long {
    // Clearing hour through millisecond keeps the date in the default zone.
    val c = Calendar.getInstance()
    c.timeInMillis = seconds * 1000
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis / 1000
}

/** One local day later, in epoch seconds. */
internal fun dayAfter(day: Long): Long {
    val c = Calendar.getInstance()
    c.timeInMillis = day * 1000
    // Adding a calendar day keeps the local clock time, so a DST change makes the step 23 or 25
    // hours, not 86400 seconds.
    c.add(Calendar.DAY_OF_MONTH, 1)
    return c.timeInMillis / 1000
}

/** A local clock hour on [day], in epoch seconds. */
internal fun atHour(day: Long, hour: Int): Long {
    val c = Calendar.getInstance()
    c.timeInMillis = day * 1000
    // Minutes and seconds of [day] are kept, so pass a midnight; the lenient calendar rolls hour
    // 24 into the next midnight.
    c.set(Calendar.HOUR_OF_DAY, hour)
    return c.timeInMillis / 1000
}

/** Whether a moment is today, in the default zone. */
internal fun isToday(seconds: Long): Boolean {
    // Year plus day-of-year, both read in the default zone.
    val a = Calendar.getInstance().apply { timeInMillis = seconds * 1000 }
    val b = Calendar.getInstance()
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}

/** The device zone's offset. */
internal fun zoneOffsetSeconds(epochMs: Long): Int =
    TimeZone.getDefault().getOffset(epochMs) / 1000

internal fun envVar(name: String): String? = System.getenv(name)
