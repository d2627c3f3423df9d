package tv.lorvizo.lineup

import tv.lorvizo.account.Art
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceGroup
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodItem

/**
 * What counts as adult: the source's own flag, or a name that says so. Ids the viewer marked
 * "not adult" never count.
 */
object AdultContent {
    /** The ids of one lineup judged adult. */
    data class Adult(val groups: Set<String> = emptySet(), val channels: Set<String> = emptySet())

    /** How far the title facts of the art service may be trusted for a title. */
    enum class Lookup {
        /** Any match stands. */
        Open,

        /** Only a sure match stands: the title's own id, or its exact title and year. */
        Strict,

        /** Never asked: the source's facts alone. */
        Never,
    }

    fun of(groups: List<SourceGroup>, channels: List<SourceChannel>, notAdult: Set<String>): Adult {
        val adultGroups = groups.filter { it.id !in notAdult && (it.adult || looksAdult(it.title)) }
            .mapTo(HashSet()) { it.id }
        val adultChannels = channels.filter {
            it.id !in notAdult && (it.censored || it.adult || it.groupId in adultGroups || looksAdult(it.name))
        }.mapTo(HashSet()) { it.id }
        return Adult(adultGroups, adultChannels)
    }

    fun category(cat: VodCategory, notAdult: Set<String> = emptySet()): Boolean =
        cat.id !in notAdult && (cat.censored || looksAdult(cat.title))

    fun lookup(item: VodItem, adultCategory: Boolean): Lookup = when {
        item.censored || adultCategory -> Lookup.Never
        looksAdult(item.title) -> Lookup.Strict
        else -> Lookup.Open
    }

    /** Whether [art] found for [item] may be used under [lookup]. */
    fun allows(lookup: Lookup, item: VodItem, art: Art): Boolean = when (lookup) {
        Lookup.Open -> true
        Lookup.Never -> false
        Lookup.Strict -> if (item.tmdbId != null) art.tmdbId == item.tmdbId else
            item.year != null && art.year == item.year && art.title?.let { plain(it) == plain(item.title) } == true
    }

    private fun plain(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    private val ADULT_WORDS = Regex(
        """(?<![\p{L}\d])(xxx+|porn\p{L}*|erotic\p{L}*|hentai|sexy?|adults?(?!\s+swim)|18\s?\+|\+\s?18)(?![\p{L}\d])""",
        RegexOption.IGNORE_CASE,
    )

    /** A name that says it is adult ("XXX", "Adults only", "18+", …). */
    internal fun looksAdult(text: String): Boolean = ADULT_WORDS.containsMatchIn(text)
}
