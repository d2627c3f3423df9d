/*
 * Sorts FavList entries by position ascending; a null or non-FavList element makes the cast throw.
 */
package tv.lorvizo.screens.data

import java.util.Comparator

/** Orders lists by their position. */
class ListsSortedBy<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val first = (a as Library.FavList).position
        val second = (b as Library.FavList).position
        return compareValues(first, second)
    }
}
