package tv.lorvizo.account

/** Stamps for edits of synced rows, which merge newer-wins. */
object SyncTiming {
    /**
     * The stamp for an edit of a row stored at [previous]: [now], or just after [previous] when
     * this clock is behind it, so the edit still wins over what it replaced.
     */
    fun editedAt(previous: Long?, now: Long): Long =
        if (previous != null && now <= previous) previous + 1 else now
}

/**
 * Holds back a mass removal before it is pushed: when a profile is about to remove many of its rows
 * at once (a wiped or broken store, not a person's doing), the removals are kept back and the
 * account's copy comes back on the next pull.
 */
object RemovalGuard {
    /** [held] are the removals kept back (empty: none), [why] says why for the log. */
    data class Verdict(val held: Collection<String>, val why: String)

    /** Fewer removals than this are never held. */
    const val MIN_HELD = 20

    /**
     * [know] are the rows the profile still holds, [gone] the removals waiting for the push,
     * [cleared] those of [gone] a person cleared on purpose (never held). The rest are held when
     * there are at least [MIN_HELD] of them and they are more than half of what the profile held.
     */
    fun check(know: List<String>, gone: List<String>, cleared: List<String>): Verdict {
        val deliberate = cleared.toSet()
        val counted = gone.filter { it !in deliberate }.toSet()
        val had = know.toSet().size + counted.size
        return if (counted.size >= MIN_HELD && counted.size * 2 > had) {
            Verdict(counted, "${counted.size} of $had removed at once")
        } else {
            Verdict(emptySet(), "")
        }
    }
}
