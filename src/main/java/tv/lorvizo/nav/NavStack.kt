package tv.lorvizo.nav

/**
 * The way back through the steps taken. Going to a step already in the history goes back to it
 * (the steps after it are dropped), so the history never loops; [same] says when two steps are the
 * same place. Each step may carry an [X] given when going to it.
 */
class NavStack<S, X>(private val same: (S, S) -> Boolean = { a, b -> a == b }) {
    private val steps = ArrayList<Pair<S, X?>>()

    val top: S? get() = steps.lastOrNull()?.first

    fun go(step: S, with: X? = null) {
        val at = steps.indexOfFirst { same(it.first, step) }
        if (at >= 0) while (steps.size > at) steps.removeAt(steps.lastIndex)
        steps.add(step to with)
    }

    /** A fresh history starting at [step]. */
    fun reset(step: S) {
        steps.clear()
        steps.add(step to null)
    }

    /** Drops the top step and answers the one now on top, or null (keeping the only step) when there is none before it. */
    fun back(): Pair<S, X?>? {
        if (steps.size < 2) return null
        steps.removeAt(steps.lastIndex)
        return steps.last()
    }
}
