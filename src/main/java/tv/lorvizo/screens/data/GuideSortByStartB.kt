/*
 * Comparator ordering programmes by ascending start.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.source.SourceProgramme

/** Ascending start. */
private class GuideSortByStartB : Comparator<SourceProgramme> {
    /**
     * Negative when first starts earlier, zero on equal starts, positive otherwise.
     */
    override fun compare(first: SourceProgramme, second: SourceProgramme): Int =
                compareValues(first.start, second.start)
}
