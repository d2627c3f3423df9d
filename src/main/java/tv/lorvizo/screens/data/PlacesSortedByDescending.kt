package tv.lorvizo.screens.data

import java.util.Comparator

/** Orders places by their update time, newest first. */
class PlacesSortedByDescending<T> : Comparator<Any?> {
    /**
     * Both arguments must be Library.Place. Reading b first makes the order newest first.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val first = (b as Library.Place).updatedAt
        val second = (a as Library.Place).updatedAt
        return compareValues(first, second)
    }
}
