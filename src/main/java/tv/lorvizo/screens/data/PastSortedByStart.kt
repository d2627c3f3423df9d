/*
 * Orders programmes by ascending start using compareValues.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.source.SourceProgramme

private class PastSortedByStart : Comparator<SourceProgramme> {
    override fun compare(first: SourceProgramme, second: SourceProgramme): Int = compareValues(first.start, second.start)
}
