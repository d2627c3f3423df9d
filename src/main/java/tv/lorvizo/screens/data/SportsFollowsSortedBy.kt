package tv.lorvizo.screens.data

import tv.lorvizo.sports.SportsFollow
import java.util.Comparator

/** Orders team follows by when they were set, earliest first. */
class SportsFollowsSortedBy<T> : Comparator<Any?> {
    /**
     * Both arguments must be SportsFollow. Equal setAt values compare as equal.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val first = (a as SportsFollow).setAt
        val second = (b as SportsFollow).setAt
        return compareValues(first, second)
    }
}
