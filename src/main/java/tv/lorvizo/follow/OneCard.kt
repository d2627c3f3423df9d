package tv.lorvizo.follow

import tv.lorvizo.source.VodItem

/** One card a show across the continue-watching and new-episode rows. */
object OneCard {
    /** A continue card, [isNew] when a new episode came while it was being watched. */
    data class Continuing<P>(val card: P, val isNew: Boolean)

    data class Rows<P, N>(val continuing: List<Continuing<P>>, val next: List<N>)

    /**
     * Splits the places in progress ([continuing]) and the next episodes ([next]) so a show has one
     * card: a finished place gives way to its show's next episode, any other place keeps the show
     * and its next episode goes. With the continue row off ([shown] false) every next episode stays.
     */
    fun <P, N> rows(
        continuing: List<P>,
        next: List<N>,
        placeItem: (P) -> VodItem,
        nextItem: (N) -> VodItem,
        newWhileWatching: (P) -> Boolean,
        watched: (P) -> Boolean,
        shown: Boolean,
    ): Rows<P, N> {
        fun hasNext(p: P) = next.any { sameShow(placeItem(p), nextItem(it)) }
        val kept = continuing.filter { !(watched(it) && hasNext(it)) }
        val nextKept = if (!shown) next else next.filter { n -> kept.none { sameShow(placeItem(it), nextItem(n)) } }
        return Rows(kept.map { Continuing(it, newWhileWatching(it)) }, nextKept)
    }

    /** The new mark after a check while the viewer is part way through: an existing mark stays, else the first arrival. */
    fun newAtCheck(newKey: String?, added: List<String>): String? = newKey ?: added.firstOrNull()

    /** Whether the show of [placeKey] ("e:<episode id>") got a new episode while it was being watched. */
    fun newWhileWatching(newKey: String?, placeKey: String): Boolean = newKey != null && newKey != placeKey
}
