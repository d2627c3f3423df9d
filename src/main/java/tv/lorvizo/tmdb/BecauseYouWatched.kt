package tv.lorvizo.tmdb

import tv.lorvizo.source.VodItem

/** The "Because you watched …" row: titles like one watched lately. */
object BecauseYouWatched {
    /** Titles one watched lately to look from. */
    const val FROM = 5
    /** How many of them are asked about before giving up. */
    const val TRIES = 3
    /** A row needs at least this many titles. */
    const val MIN_TITLES = 3
    /** Watched this far, a title counts even when not finished. */
    private const val ENOUGH_MS = 20 * 60_000L

    /**
     * A title someone watched: [id] in the playlist, [mediaType] "movie" or "tv", when it was
     * last [updatedAt], and how far they got. [tmdbId] is the movie database's id, 0 when unknown.
     */
    data class Seen(
        val tmdbId: Long,
        val id: String,
        val mediaType: String,
        val updatedAt: Long,
        val watched: Boolean,
        val positionMs: Long,
        val durationMs: Long,
    )

    /**
     * The titles worth recommending from, latest first: finished, or watched for a good while
     * (a fifth of it, or twenty minutes), each once, at most [FROM].
     */
    fun recent(seen: List<Seen>): List<Seen> =
        seen.filter { it.watched || it.positionMs >= ENOUGH_MS || it.durationMs > 0 && it.positionMs * 5 >= it.durationMs }
            .sortedByDescending { it.updatedAt }
            .distinctBy { if (it.tmdbId != 0L) "${it.mediaType}#${it.tmdbId}" else "${it.mediaType}:${it.id}" }
            .take(FROM)

    /**
     * The title the row is about and its titles: the first of [recent] (latest first, at most
     * [TRIES] asked) whose [similar] titles, without those already watched (by [plain] title),
     * make a row. The first value is how many titles were asked about.
     */
    suspend fun choose(
        recent: List<VodItem>,
        plain: (VodItem) -> String,
        similar: suspend (VodItem) -> List<VodItem>?,
    ): Pair<Int, Pair<VodItem, List<VodItem>>?> {
        val watched = recent.map(plain).toSet()
        var asked = 0
        for (item in recent.take(TRIES)) {
            asked++
            val found = similar(item).orEmpty()
                .filter { plain(it) !in watched }
                .distinctBy(plain)
            if (found.size >= MIN_TITLES) return asked to (item to found)
        }
        return asked to null
    }
}
