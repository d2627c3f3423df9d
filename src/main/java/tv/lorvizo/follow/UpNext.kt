package tv.lorvizo.follow

import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodSeason

/** What to watch after an episode. */
object UpNext {
    /** The episode finished: its season ([seasonId] when known, and number) and its own id and number. */
    data class Done(val seasonId: String?, val season: Int, val id: String?, val episode: Int)

    data class Next(val season: VodSeason, val episode: VodEpisode)

    /**
     * The first episode after [done] that is not to be skipped ([skip]: watched, or covered by the
     * follow), through the rest of its season and then the seasons after it. [known] are the
     * episodes after [done] in its season when the caller has them already; [seasons] and
     * [episodes] fetch the rest. Null when nothing comes after yet.
     */
    suspend fun after(
        done: Done,
        known: List<VodEpisode>,
        skip: (VodSeason, VodEpisode) -> Boolean,
        seasons: suspend () -> List<VodSeason>,
        episodes: suspend (VodSeason) -> List<VodEpisode>,
    ): Next? {
        val all = seasons()
        val at = all.indexOfFirst { done.seasonId != null && it.id == done.seasonId }
            .takeIf { it >= 0 } ?: all.indexOfFirst { it.number == done.season }
        if (at < 0) return null
        for (i in at until all.size) {
            val season = all[i]
            val candidates = when {
                i > at -> episodes(season)
                known.isNotEmpty() -> known
                else -> {
                    val list = episodes(season)
                    val own = list.indexOfFirst { done.id != null && it.id == done.id }
                    if (own >= 0) list.drop(own + 1) else list.filter { it.number > done.episode }
                }
            }
            candidates.firstOrNull { !skip(season, it) }?.let { return Next(season, it) }
        }
        return null
    }

    /** Whether the follow's up-to mark [at] covers episode [episode] of season [season]. */
    fun upToCovers(at: NewEpisodes.At?, season: Int, episode: Int): Boolean =
        at != null && NewEpisodes.At(season, episode) <= at

    /**
     * A series is stuck when everything of it is watched and the last watch came after the last
     * check: what follows was never queued.
     */
    fun stuck(allWatched: Boolean, lastWatchedAt: Long, checkedAt: Long): Boolean =
        allWatched && lastWatchedAt > checkedAt
}
