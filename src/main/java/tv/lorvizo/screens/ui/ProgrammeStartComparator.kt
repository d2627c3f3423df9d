package tv.lorvizo.screens.ui

import kotlin.comparisons.compareValues
import tv.lorvizo.source.SourceProgramme

/** Orders pairs by their programme's start time (earliest first). */
internal class ProgrammeStartComparator<T> : Comparator<Pair<T, SourceProgramme>> {
    /**
     * Equal starts compare as zero, so a stable sort keeps their input order.
     */
    override fun compare(a: Pair<T, SourceProgramme>, b: Pair<T, SourceProgramme>): Int =
        compareValues(a.second.start, b.second.start)
}
