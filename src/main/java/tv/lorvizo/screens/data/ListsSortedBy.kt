package tv.lorvizo.screens.data

import java.util.Comparator

/** Orders lists by their position. */
class ListsSortedBy<T> : Comparator<Any?> {
    /**
     * Both arguments must be Library.FavList. Lists with equal positions compare as equal.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val it = (a as Library.FavList).position
        val it1 = (b as Library.FavList).position
        return compareValues(it, it1)
    }
}
