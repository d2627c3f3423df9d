package tv.lorvizo.nav

import java.util.concurrent.atomic.AtomicInteger

/** Grids that load their titles a page at a time. */
object PagedGrid {
    /** What follows the titles loaded: nothing more, more on the way, or a load that failed. */
    enum class Tail { None, Loading, Failed }

    /** The tail of a grid with [loaded] titles out of [total] (null when unknown). */
    fun tail(loaded: Int, total: Int?, failed: Boolean): Tail = when {
        failed -> Tail.Failed
        total != null && loaded < total -> Tail.Loading
        else -> Tail.None
    }

    /** The row of [rows] whose coming into view asks for the next page: a few rows before the end. */
    fun triggerRow(rows: Int): Int = (rows - 3).coerceAtLeast(0)

    /**
     * Foreground loads hold the priority ([begin] to [end]); background loads start only while
     * nothing holds it.
     */
    class Priority {
        private val holding = AtomicInteger()

        fun begin() {
            holding.incrementAndGet()
        }

        fun end() {
            holding.updateAndGet { (it - 1).coerceAtLeast(0) }
        }

        fun mayRun(): Boolean = holding.get() == 0
    }
}
