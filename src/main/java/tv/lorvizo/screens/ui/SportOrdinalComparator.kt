package tv.lorvizo.screens.ui

import tv.lorvizo.sports.Sport

/** Orders sports by their declaration order. */
internal class SportOrdinalComparator : Comparator<Sport> {
    /**
     * Reordering the enum's constants changes this order; no other field is consulted.
     */
    override fun compare(a: Sport, b: Sport): Int = compareValues(a.ordinal, b.ordinal)
}
