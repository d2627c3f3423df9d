/*
 * Sorts programmes so the earliest start comes first.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.source.SourceProgramme

private class GuideSortedByStart : Comparator<SourceProgramme> {
    /**
     * Delegates to compareValues, which uses the natural ordering of start.
     */
    override fun compare(first: SourceProgramme, second: SourceProgramme): Int = compareValues(first.start, second.start)
}
