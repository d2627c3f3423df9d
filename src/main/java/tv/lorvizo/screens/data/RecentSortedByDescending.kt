package tv.lorvizo.screens.data

import tv.lorvizo.account.SyncItem
import java.util.Comparator

/** Orders rows by `at` (or their update time), most recent first. */
class RecentSortedByDescending<T> : Comparator<Any?> {
    /**
     * A missing or non-integral `at` falls back to updatedAt. Reading b first puts the most recent
     * first.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val first = (b as SyncItem).let { row -> row.obj?.long("at") ?: row.updatedAt }
        val second = (a as SyncItem).let { row -> row.obj?.long("at") ?: row.updatedAt }
        return compareValues(first, second)
    }
}
