package tv.lorvizo.screens.data

import tv.lorvizo.account.SyncItem
import java.util.Comparator

/** Orders rows by `addedAt` (or their update time), newest first. */
class MyListSortedByDescending<T> : Comparator<Any?> {
    /**
     * Reading b before a reverses the order, which puts the newest first. A missing addedAt falls
     * back to updatedAt.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val first = (b as SyncItem).let { row -> row.obj?.long("addedAt") ?: row.updatedAt }
        val second = (a as SyncItem).let { row -> row.obj?.long("addedAt") ?: row.updatedAt }
        return compareValues(first, second)
    }
}
