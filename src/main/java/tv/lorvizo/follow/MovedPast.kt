package tv.lorvizo.follow

import tv.lorvizo.source.VodItem

/** Places the viewer has moved past. */
object MovedPast {
    /**
     * [list] without the places of a show ([show]) older ([at]) than that show's latest one, and
     * with one place a [key]; the order is kept.
     */
    fun <T> left(list: List<T>, key: (T) -> String, show: (T) -> Any, at: (T) -> Long): List<T> {
        val latest = HashMap<Any, Long>()
        for (t in list) latest.merge(show(t), at(t), ::maxOf)
        return list.filter { at(it) >= latest.getValue(show(it)) }.distinctBy(key)
    }
}

/**
 * Whether two titles are the same show, in one playlist or two: the same kind, and the same
 * title database id when both have one, else the same plain title and no clash of years.
 */
fun sameShow(a: VodItem, b: VodItem): Boolean {
    if (a.kind != b.kind) return false
    if (a.tmdbId != null && b.tmdbId != null) return a.tmdbId == b.tmdbId
    if (plain(a.title) != plain(b.title)) return false
    return a.year == null || b.year == null || a.year == b.year
}

/** The title without a year in brackets, case, accents or punctuation. */
private fun plain(title: String): String =
    java.text.Normalizer.normalize(title.replace(Regex("""[(\[]\s*(19|20)\d\d\s*[)\]]"""), ""), java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
        .filter { it.isLetterOrDigit() }
