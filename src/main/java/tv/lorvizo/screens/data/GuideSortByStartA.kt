/*
 * Orders programmes by start, earliest first.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.source.SourceProgramme

/** Earliest-start order — the guide's programme list. */
private class GuideSortByStartA : Comparator<SourceProgramme> {
    /**
     * Equal starts return zero, so a stable sort keeps their existing order.
     */
    override fun compare(first: SourceProgramme, second: SourceProgramme): Int =
                compareValues(first.start, second.start)
}
