package tv.lorvizo.screens.ui

import kotlin.coroutines.cancellation.CancellationException
import tv.lorvizo.follow.KnownEpisodes
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason

// Sets where a followed series is up to: the given season and episode, or
// the latest ones when none is given. The series is added to My List, its
// place is saved as finished and the episodes after it are queued; the
// console says what was set, or why it couldn't be.
internal class NewEpisodesSync(
    private val source: Source,
    private val series: VodItem,
    private val season: VodSeason?,
    private val episode: VodEpisode?,
    private val state: AppState,
    private val fp: String,
) {
    suspend fun run() {
        try {
            val seasons = source.seasons(series)
            // No seasons, or no episodes in the chosen season, returns without any log line.
            val landedSeason = season ?: seasons.lastOrNull() ?: return
            val episodes = source.episodes(series, landedSeason)
            val landedEpisode = episode ?: episodes.lastOrNull() ?: return
            // Only when no season is given are the known episodes merged and checkedAt refreshed.
            val upToDate = season == null
            state.library.chooseFollow(fp, series) { f ->
                f.copy(
                    upToSeason = landedSeason.number,
                    upToEpisode = landedEpisode.number,
                    stopped = false,
                    known = if (upToDate)
                        KnownEpisodes.merge(f.known, KnownEpisodes.of(seasons, landedSeason, episodes).encode())
                    else f.known,
                    checkedAt = if (upToDate) nowMillis() else f.checkedAt,
                    newKey = null,
                )
            }
            if (!state.library.inMyList(series)) state.library.setMyList(series, true)
            state.library.forgetWaiting(fp, series.id)
            // The episode is saved as fully watched at its listed length
            // (one minute when the length is unknown).
            val minutes = landedEpisode.minutes
            // A 45-minute episode gives 2,700,000 ms as both position and length.
            val length = (minutes ?: 1) * 60_000L
            state.library.savePlace(series, length, length, true, landedSeason, landedEpisode, fp)
            // Queues the episodes after the landed one; if its id isn't in the list, nothing is
            // queued.
            state.library.doneAt(series, landedSeason, landedEpisode, fp)?.let { place ->
                state.queueAfter(fp, series, place, episodes.dropWhile { it.id != landedEpisode.id }.drop(1))
            }
            // "date" whenever no season was given, even if an episode was.
            val whereTo = if (upToDate) "date" else "S${landedSeason.number} E${landedEpisode.number}"
            state.log.add("new episodes: ${series.title} up to $whereTo")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other Throwable is caught here and logged, so none propagates to the caller.
            state.log.add("new episodes: couldn't set where ${series.title} is up to: ${e.message}")
        }
    }
}
