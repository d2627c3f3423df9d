package tv.lorvizo.screens.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.lorvizo.follow.NewEpisodes
import tv.lorvizo.follow.OneCard
import tv.lorvizo.follow.UpNext
import tv.lorvizo.follow.sameShow
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.concurrentMap
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason

/**
 * Checks each show you follow for new episodes, and queues what comes
 * next. One check runs at a time.
 */
class NewEpisodeChecks(
  val library: Library,
  private val sourceOf: (String) -> Source?,
  private val log: EventLog,
) {
  private val lock = Mutex()

  /** When set, replaces the gap passed to [check]. */
  var gapOverrideMs: Long? = null

  suspend fun check(
    why: String,
    gapMs: Long,
  ): Unit = lock.withLock {
    val now = nowMillis()
    val gap = gapOverrideMs ?: gapMs
    // one entry per show
    val shows = buildList<Pair<String, VodItem>> {
      for ((fp, item) in library.listedShows()) {
        if (library.follow(fp, item.id)?.stopped == true) continue
        if (sourceOf(fp) == null) continue
        // Only the first listing of a show is kept, so a show listed twice is checked once.
        if (none { sameShow(it.second, item) }) add(fp to item)
      }
    }
    val places = library.places()
      .filter { it.type == "episode" && it.episode != null }
      .groupBy { it.fp to it.item.id }
    // a stuck show is checked whatever the gap, but at most once every
    // ten minutes
    val stuck = shows.filter { (fp, item) ->
      val mine = places[fp to item.id].orEmpty()
      UpNext.stuck(
        mine.none { !it.watched },
        mine.filter { it.watched }.maxOfOrNull { it.updatedAt } ?: 0L,
        library.follow(fp, item.id)?.checkedAt ?: 0L,
      ) && NewEpisodes.due(now, queueTriedAt[fp to item.id] ?: 0L, 10 * 60_000L)
    }
    val due = shows.filter { (fp, item) ->
      val last = library.follow(fp, item.id)?.checkedAt ?: 0L
      // A stuck show is checked even when its gap hasn't passed.
      NewEpisodes.due(now, last, gap) || (fp to item) in stuck
    }
    // Nothing is logged when no show is due.
    if (due.isEmpty()) return@withLock
    var found = 0
    for ((fp, item) in due) {
      val source = sourceOf(fp) ?: continue
      // Recording the attempt keeps a stuck show from being forced again within ten minutes;
      // cameToFront clears these times.
      if (fp to item in stuck) queueTriedAt[fp to item.id] = now
      if (checkShow(fp, item, source)) found++
      // gentle pacing between shows
      delay(5_000)
    }
    log.add("new episodes: checked ${due.size} shows ($why), $found with new episodes")
  }

  /** Returns whether anything new was found; logs a failed check. */
  private suspend fun checkShow(
    fp: String,
    series: VodItem,
    source: Source,
  ): Boolean = try {
    // check the server fresh, not a cached copy
    source.forgetSeries(series)
    val seasons = source.seasons(series)
    // Taken as the newest because it is last in the order the source returns.
    val newest = seasons.lastOrNull()
    val newestEpisodes = if (newest != null) source.episodes(series, newest) else emptyList()
    val follow = library.follow(fp, series.id)
    val look = NewEpisodes.look(
      follow?.known.orEmpty(),
      follow?.checkedAt ?: 0L,
      seasons,
      newest,
      newestEpisodes,
    )
    var newKey = follow?.newKey
    val mine = library.places().filter {
      it.fp == fp && it.item.id == series.id && it.type == "episode" && it.episode != null
    }
    // With no episode places at all, all() is true and the show counts as caught up.
    if (newest != null && mine.all { it.watched }) {
      // caught up: queue what follows the furthest finished episode, or the
      // follow's up-to mark when that lies further
      val finished = mine.filter { it.watched }
      val upTo = follow?.let { f -> f.upToSeason?.let { s -> f.upToEpisode?.let { e -> NewEpisodes.At(s, e) } } }
      // Null when nothing is finished and there is no up-to mark; then nothing is queued.
      val furthest = NewEpisodes.furthest(finished.map { NewEpisodes.At(it.season ?: 0, it.episode ?: 0) }, upTo)
      if (furthest != null) {
        // Null when the furthest point comes from the up-to mark, so the Done carries no ids.
        val place = finished.firstOrNull { NewEpisodes.At(it.season ?: 0, it.episode ?: 0) == furthest }
        val done = UpNext.Done(place?.seasonId, furthest.season, place?.id, furthest.episode)
        val next = nextAfter(fp, series, done,
          known = emptyList(),
          seasons = { seasons },
          episodes = { s -> if (s == newest) newestEpisodes else source.episodes(series, s) })
        if (next != null) library.queue(fp, series, next.season, next.episode)
      }
      // the episode you were waiting for has arrived: it becomes the new key
      val waiting = library.places().firstOrNull {
        it.fp == fp && it.item.id == series.id && it.waiting
      }
      // The key only moves when the waited-for episode is among this check's arrivals.
      if (waiting != null && look.added.any { it.id == waiting.id }) {
        newKey = "e:${waiting.id}"
      }
    } else if (mine.any { !it.watched && !it.waiting }) {
      // still on the way through: carry the new arrivals
      newKey = OneCard.newAtCheck(
        newKey,
        look.added.map { "e:${it.id}" },
      )
    }
    library.saveFollow(fp, series) {
      // Stamped only after a successful lookup; a failed check leaves checkedAt as it was, so the
      // show stays due next time.
      it.copy(known = look.known, checkedAt = nowMillis(), newKey = newKey)
    }
    look.added.isNotEmpty()
  } catch (e: Exception) {
    // Coroutine cancellation is rethrown so a cancelled check stops instead of being logged and
    // counted as a failed show.
    if (e is CancellationException) {
      throw e
    } else {
      log.add("new episodes: couldn't check ${series.title}: ${e.message}")
      false
    }
  }

  /**
   * Queues what follows an episode you just finished. Logs when there is
   * nothing yet, and when the lookup fails; with a [scope], a failed lookup
   * is tried once more there.
   */
  suspend fun queueAfter(
    fp: String,
    series: VodItem,
    source: Source,
    done: Library.Place,
    known: List<VodEpisode>,
    scope: CoroutineScope?,
  ) {
    // A missing season or episode number shows as 0.
    val at = "S${done.season ?: 0} E${done.episode ?: 0}"
    val doneNext = UpNext.Done(done.seasonId, done.season ?: 0, done.id, done.episode ?: 0)
    val next = try {
      nextAfter(fp, series, doneNext, known,
        seasons = { source.seasons(series) },
        episodes = { s -> source.episodes(series, s) })
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      log.add(
        "new episodes: couldn't find what's after ${series.title} $at: ${e.message}" +
          if (scope != null) "; trying again shortly" else "; the next check will",
      )
      // one more try, without a scope so it isn't repeated again
      scope?.launch {
        delay(30_000)
        queueAfter(fp, series, source, done, known, null)
      }
      return
    }
    if (next == null) {
      log.add("new episodes: nothing after ${series.title} $at yet; it waits for a new one")
    } else {
      library.queue(fp, series, next.season, next.episode)
    }
  }

  /**
   * What to watch after `done`, skipping watched episodes and those covered
   * by the follow's up-to mark.
   */
  private suspend fun nextAfter(
    fp: String,
    series: VodItem,
    done: UpNext.Done,
    known: List<VodEpisode>,
    seasons: suspend () -> List<VodSeason>,
    episodes: suspend (VodSeason) -> List<VodEpisode>,
  ): UpNext.Next? {
    val watched = library.places()
      .filter { it.fp == fp && it.item.id == series.id && it.type == "episode" && it.watched }
      .map { it.id }.toSet()
    val upTo = library.follow(fp, series.id)?.let { f ->
      f.upToSeason?.let { s -> f.upToEpisode?.let { e -> NewEpisodes.At(s, e) } }
    }
    return UpNext.after(
      done,
      known,
      { s, e -> e.id in watched || UpNext.upToCovers(upTo, s.number, e.number) },
      seasons,
      episodes,
    )
  }

  // when check() last queued each stuck show, keyed by (fp, series id)
  private val queueTriedAt = concurrentMap<Pair<String, String>, Long>()

  /** Lets every stuck show be tried again at the next check. */
  fun cameToFront() { queueTriedAt.clear() }
}
