package tv.lorvizo.ratings

import java.text.Normalizer

/** A title as the playlist names it, for matching against the movie database. */
data class TitleKey(val title: String, val year: Int?, val tmdbId: Int?)

/** How playlist titles, decorated by their providers, are compared with the movie database's. */
object TitleMatch {
    private val YEAR = Regex("""[(\[]\s*((?:19|20)\d\d)\s*[)\]]|[-–|]\s*((?:19|20)\d\d)\s*$""")
    /** "EN - ", "|FR| ", "[NL] ", "4K-NF: " and the like in front of a title. */
    private val PREFIX = Regex("""^(?:\s*(?:[|\[(][\p{L}\d .+-]{1,12}[|\])]\s*|[\p{Lu}\d+]{2,3}(?:-[\p{Lu}\d+]{2,3})*\s*(?::\s|\s-\s|\|\s?)))+""")
    private val TAGS = "4k|uhd|fhd|hd|sd|hdr|hdr10|hevc|h265|h\\.265|x265|1080p|720p|2160p|multi|multi-sub|multisub|vostfr|vose|sub|subs|dubbed|dual|cam|ts|web-dl|webrip|bluray|remux"
    /** Quality and language tags after a title: "(4K)", "[MULTI-SUB]", "HD", "- FHD". */
    private val SUFFIX = Regex("""(?:\s*(?:[-–|]\s*)?(?:[(\[]\s*(?:$TAGS)(?:[ ,/+]*(?:$TAGS))*\s*[)\]]|\b(?:$TAGS)\b))+\s*$""", RegexOption.IGNORE_CASE)

    /** A year the provider wrote into [title] ("Dune (2021)", "Dune - 2021"), or null. */
    fun yearIn(title: String): Int? {
        var t = title.trim()
        while (true) t = t.replace(SUFFIX, "").trim().takeIf { it != t } ?: break
        return YEAR.findAll(t).lastOrNull()?.let { m -> (m.groups[1] ?: m.groups[2])?.value?.toIntOrNull() }
    }

    /** [title] without what providers add to it: language prefixes, quality tags and the year. */
    fun stripDecoration(title: String): String {
        var t = title.trim()
        t = t.replace(PREFIX, "")
        // Tags and years can come in either order at the end; strip until nothing changes.
        while (true) {
            val before = t
            t = t.replace(SUFFIX, "").trim()
            YEAR.findAll(t).lastOrNull()?.takeIf { it.range.last >= t.trimEnd().length - 1 }?.let { t = t.removeRange(it.range).trim() }
            t = t.trimEnd('-', '–', '|', ':', ' ')
            if (t == before) break
        }
        return t.trim()
    }

    /** The comparable form of a title: no decoration, accents, punctuation or case. */
    fun plain(title: String): String {
        val bare = Normalizer.normalize(stripDecoration(title).ifBlank { title }, Normalizer.Form.NFD)
            .replace(Regex("""\p{M}+"""), "")
            .lowercase()
            .replace("&", " and ")
        return bare.replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()
    }

    /**
     * A cache key for a title of [mediaType] ("movie" or "tv"): the movie database's id when it is
     * known, otherwise the plain title and the year (the one given, else one in the title).
     */
    fun key(mediaType: String, title: String, year: Int?, tmdbId: Int?): String =
        if (tmdbId != null) "$mediaType#$tmdbId" else "$mediaType:${plain(title)}:${year ?: yearIn(title) ?: ""}"
}

/** The title and year to ask the movie database about for a playlist title. */
data class TitleLookup(val title: String, val year: Int?) {
    companion object {
        /** The title without its decoration; a year written in the title wins over [year]. */
        fun of(title: String, year: Int?): TitleLookup =
            TitleLookup(TitleMatch.stripDecoration(title).ifBlank { title.trim() }, TitleMatch.yearIn(title) ?: year)
    }
}
