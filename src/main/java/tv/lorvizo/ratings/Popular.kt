package tv.lorvizo.ratings

import kotlinx.serialization.Serializable

/**
 * An entry of the movie database's list of popular movies or series: its [rank] on the list
 * (1 = most popular), [popularity] score and votes.
 */
@Serializable
data class PopularTitle(
    val id: Int,
    val title: String,
    val rank: Int,
    val mediaType: String = "movie",
    val originalTitle: String? = null,
    val year: Int? = null,
    val popularity: Double = 0.0,
    val voteAverage: Double? = null,
    val voteCount: Int? = null,
) {
    val tmdbRating: TmdbRating? get() = if (voteAverage == null && voteCount == null) null else TmdbRating(voteAverage, voteCount)
}

/** One popular list (movies or series) and how playlist titles are found on it. */
class PopularList(val titles: List<PopularTitle>) {
    private val byId = titles.associateBy { it.id }
    private val byTitle: Map<String, List<PopularTitle>> = titles
        .flatMap { t -> listOfNotNull(t.title, t.originalTitle).map { TitleMatch.plain(it) to t } }
        .groupBy({ it.first }, { it.second })

    /**
     * The list's entry for a playlist title: by the movie database's id when the playlist gives
     * one, otherwise by plain title, with years (when both are known) at most a year apart.
     */
    fun match(key: TitleKey): PopularTitle? {
        key.tmdbId?.let { return byId[it] }
        val year = key.year ?: TitleMatch.yearIn(key.title)
        return byTitle[TitleMatch.plain(key.title)]?.firstOrNull { t ->
            year == null || t.year == null || kotlin.math.abs(t.year - year) <= 1
        }
    }

    companion object {
        val EMPTY = PopularList(emptyList())

        /** Most popular first: by rank, so two lists interleave, then by popularity. */
        val ORDER: Comparator<PopularTitle> = compareBy<PopularTitle> { it.rank }.thenByDescending { it.popularity }
    }
}

/** Playlist titles in the order of a popular list. */
object Popularity {
    /** The titles of [items] on [list], most popular first, each list entry once. */
    fun <T> ranked(items: List<T>, list: PopularList, keyOf: (T) -> TitleKey): List<Pair<T, PopularTitle>> {
        if (list.titles.isEmpty()) return emptyList()
        return items.mapNotNull { item -> list.match(keyOf(item))?.let { item to it } }
            .distinctBy { it.second.id }
            .sortedWith(compareBy(PopularList.ORDER) { it.second })
    }

    /** The "popular" row: the titles of [items] on [list], most popular first. */
    fun <T> top(items: List<T>, list: PopularList, keyOf: (T) -> TitleKey): List<T> =
        ranked(items, list, keyOf).map { it.first }

    /** All of [items], the ones on [list] first in its order, the rest as they were. */
    fun <T> sort(items: List<T>, list: PopularList, keyOf: (T) -> TitleKey): List<T> {
        if (list.titles.isEmpty()) return items
        val place = items.map { list.match(keyOf(it)) }
        return items.indices.sortedWith(
            compareBy<Int, PopularTitle?>(nullsLast(PopularList.ORDER)) { place[it] }.thenBy { it },
        ).map { items[it] }
    }
}

/** The Top 10 rows. */
object Top10 {
    const val SIZE = 10

    /** A title and its [number] in the chart (1 to 10). */
    data class Place<T>(val item: T, val number: Int)

    /** The ten most popular of [items] on [list], leaving out those [leaveOut] says. */
    fun <T> pick(items: List<T>, list: PopularList, leaveOut: (T) -> Boolean, keyOf: (T) -> TitleKey): List<Place<T>> =
        numbered(Popularity.ranked(items.filterNot(leaveOut), list, keyOf))

    /** One chart of two ranked lists (movies and series), interleaved by popularity. */
    fun <T> merge(a: List<Pair<T, PopularTitle>>, b: List<Pair<T, PopularTitle>>): List<Place<T>> =
        numbered((a + b).sortedWith(compareBy(PopularList.ORDER) { it.second }))

    private fun <T> numbered(ranked: List<Pair<T, PopularTitle>>): List<Place<T>> =
        ranked.take(SIZE).mapIndexed { i, (item, _) -> Place(item, i + 1) }
}
