package tv.lorvizo.follow

import tv.lorvizo.source.TitleLines
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

/** Looking for the episodes a followed series gained. */
object NewEpisodes {
    /** A place in a series, ordered by season and then episode. */
    data class At(val season: Int, val episode: Int) : Comparable<At> {
        override fun compareTo(other: At) = compareValuesBy(this, other, At::season, At::episode)
    }

    /** What a look found: the episodes [added] since the last one, and what is [known] now. */
    data class Look(val added: List<VodEpisode>, val known: String)

    /** Whether a check last made at [last] is due again, [gap] later. */
    fun due(now: Long, last: Long, gap: Long): Boolean = now - last >= gap

    /**
     * Compares the series as it is ([seasons], and the [newestEpisodes] of its [newest] season) with
     * what was [known] at the check made at [checkedAt]. The first look finds nothing new; after
     * that an unknown episode of the newest season is new, and a whole new season is new with all
     * its episodes.
     */
    fun look(
        known: String,
        checkedAt: Long,
        seasons: List<VodSeason>,
        newest: VodSeason?,
        newestEpisodes: List<VodEpisode>,
    ): Look {
        val before = KnownEpisodes.decode(known)
        val now = KnownEpisodes.of(seasons, newest, newestEpisodes).encode()
        val added = when {
            before == null || checkedAt <= 0L || newest == null -> emptyList()
            newest.id !in before.seasons -> newestEpisodes
            else -> newestEpisodes.filter { it.id !in before.episodes }
        }
        return Look(added, KnownEpisodes.merge(known, now))
    }

    /** The furthest of [list] and the follow's [upTo] mark; null when there is neither. */
    fun furthest(list: List<At>, upTo: At?): At? = (list + listOfNotNull(upTo)).maxOrNull()

    /** The line under a next-episode card: "NEW · S2 E5", or just the place. */
    fun caption(isNew: Boolean, season: Int?, episode: Int?): String? =
        listOfNotNull(w.common.newBadge.takeIf { isNew }, TitleLines.place(season ?: 0, episode ?: 0, null))
            .joinToString(" · ").ifEmpty { null }
}
