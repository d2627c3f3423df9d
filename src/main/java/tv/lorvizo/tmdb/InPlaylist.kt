package tv.lorvizo.tmdb

import tv.lorvizo.ratings.TitleKey
import tv.lorvizo.ratings.TitleMatch
import tv.lorvizo.source.VodItem

/** Which of the playlist's titles are the movie database's titles. */
object InPlaylist {
    /**
     * The [items] that are one of [titles], in the order of [titles], one item for each: the same
     * [mediaType] ("movie" or "tv") and the same id when the item has one, otherwise the same
     * plain title with years (when both are known) at most a year apart.
     */
    fun matching(
        titles: List<TmdbTitle>,
        items: List<VodItem>,
        mediaType: (VodItem) -> String,
        keyOf: (VodItem) -> TitleKey,
    ): List<VodItem> {
        if (titles.isEmpty() || items.isEmpty()) return emptyList()
        val byId = HashMap<Pair<String, Int>, VodItem>()
        val byTitle = HashMap<Pair<String, String>, MutableList<Pair<Int?, VodItem>>>()
        for (item in items) {
            val key = keyOf(item)
            val type = mediaType(item)
            if (key.tmdbId != null) byId.putIfAbsent(type to key.tmdbId, item)
            else byTitle.getOrPut(type to plainTitle(key.title)) { mutableListOf() } += (key.year ?: TitleMatch.yearIn(key.title)) to item
        }
        val seen = HashSet<VodItem>()
        return titles.mapNotNull { t ->
            byId[t.mediaType to t.id]
                ?: byTitle[t.mediaType to plainTitle(t.title)]?.firstOrNull { (year, _) ->
                    year == null || t.year == null || kotlin.math.abs(year - t.year) <= 1
                }?.second
        }.filter { seen.add(it) }
    }

    /** A title's comparable form: no provider decoration, accents, punctuation or case. */
    fun plainTitle(title: String): String = TitleMatch.plain(title)
}
