package tv.lorvizo.screens.data

import java.util.Comparator

/** Orders reminders by start time, soonest first. */
class RemindersSortedBy<T> : Comparator<Any?> {
    /**
     * Both arguments must be Library.Reminder. Equal start times compare as 0.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val first = (a as Library.Reminder).startMs
        val second = (b as Library.Reminder).startMs
        return compareValues(first, second)
    }
}
