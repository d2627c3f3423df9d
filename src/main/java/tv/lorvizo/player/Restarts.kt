package tv.lorvizo.player

/** How many times a channel may be opened again after freezes: [MAX] within [WINDOW_MS]. */
class RestartBudget {
    private val spent = ArrayDeque<Long>()

    /** Restarts asked for within the window, the refused one included. */
    val count: Int get() = spent.size

    /** Records a restart at [nowMs]; false when it would be one too many for the window. */
    fun spend(nowMs: Long): Boolean {
        while (spent.isNotEmpty() && nowMs - spent.first() >= WINDOW_MS) spent.removeFirst()
        spent.addLast(nowMs)
        return spent.size <= MAX
    }

    fun clear() = spent.clear()

    companion object {
        const val MAX = 3
        const val WINDOW_MS = 120_000L
    }
}

/** When a channel that shows nothing yet is better opened again at once than waited for. */
object RestartPacing {
    /** Nothing arriving for this long... */
    const val EMPTY_MS = 6_000L
    /** ...this soon after a stall means the provider has not let go of the old stream. */
    const val AFTER_STALL_MS = 60_000L

    /**
     * Whether to reopen now: [sinceStallMs] since the last stall (-1 without one) is short,
     * [sincePlayMs] since the open is at least [EMPTY_MS], no byte was read ([readBytes]), and this
     * play has not reopened early yet.
     */
    fun reopenEarly(sinceStallMs: Long, sincePlayMs: Long, readBytes: Long, alreadyReopened: Boolean): Boolean =
        !alreadyReopened && sinceStallMs in 0..AFTER_STALL_MS && sincePlayMs >= EMPTY_MS && readBytes <= 0
}

/**
 * The seek step for a key held down: [baseSeconds] for the first presses, then twice, four and
 * eight times as much as [repeat] grows, so a long hold covers ground quickly.
 */
fun skipStep(baseSeconds: Int, repeat: Int): Long {
    val factor = when {
        repeat < 5 -> 1
        repeat < 10 -> 2
        repeat < 20 -> 4
        else -> 8
    }
    return baseSeconds.toLong() * factor
}
