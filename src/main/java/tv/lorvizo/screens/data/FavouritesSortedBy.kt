package tv.lorvizo.screens.data

import tv.lorvizo.account.SyncItem
import java.util.Comparator

/** Orders rows by `addedAt` (or their update time), oldest first. */
class FavouritesSortedBy<T> : Comparator<Any?> {
    /**
     * Anything that is not a SyncItem throws ClassCastException. A missing or non-integral addedAt
     * falls back to updatedAt.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val first = (a as SyncItem).let { row -> row.obj?.long("addedAt") ?: row.updatedAt }
        val second = (b as SyncItem).let { row -> row.obj?.long("addedAt") ?: row.updatedAt }
        return compareValues(first, second)
    }
}
