package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.isFile
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.NewEpisodeChecks
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.settings.StartPlace
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

class AppState(
    private val scope: CoroutineScope,
    private val store: Store,
    private val prefs: Prefs,
    private val account: Account,
) {
    val log = EventLog()

    val vod = VodSession()
    val library = Library()
    val newEpisodeChecks = NewEpisodeChecks(library, log)
    private var watchingSourceFp: String? = null
    /** The pending check started when a source came to the front. */
    private var frontChecks: Job? = null

    /** A series just added to My List, asking how far it has been watched. */
    var askUpTo by mutableStateOf<VodItem?>(null)

    var whoAtStart by mutableStateOf(false)
        private set
    private var asked: StartPlace.Asked = StartPlace.Asked.Start
    private var askedFor: String? = null
    /** Work held back while "who's watching" is asked. */
    private val hushed = mutableListOf<() -> Unit>()

    /** Pick up a subtitle picked last session, if its file still exists. */
    private fun reapplySubtitles(t: VodSession.Title) {
        val kept = store.get("local", "device", subtitleKey(t))?.value as? JsonObject ?: return
        val file = (kept["path"] as? JsonPrimitive)?.content
            ?.let { File(it) }?.takeIf { isFile(it) } ?: return
        val delayMs = (kept["delayMs"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
        scope.launch {
            // Waits for playback to start, then checks that the same title is still showing, since
            // the viewer may have moved on while this waited.
            vod.status.first { it == VodSession.Status.Playing }
            if (watching != t) return@launch
            withContext(live.worker) {
                vod.loadSubtitles(file, delayMs)
            }
            log.add("subtitles: picked up for ${t.label}")
        }
    }

    fun stopWatching() {
        watchingSession++
        watchingSourceFp = null
        vod.stop()
        watching = null
        watchingPrompt = null
        hideWatchingLayer()
        fullScreen = false
        filled = false
    }

    /** The source behind a catalog, by its fingerprint. */
    internal fun sourceOf(fp: String): Source? = catalogs.values.find { it.sourceFp == fp }?.source

    /** A source just came to the front: have the new-episode checks run shortly. */
    fun newEpisodesCameToFront() {
        // Only one check stays pending, so each arrival restarts the 20 s wait.
        frontChecks?.cancel()
        newEpisodeChecks.cameToFront()
        frontChecks = scope.launch {
            delay(20_000)
            // The limit is 60 × 60,000 = 3,600,000 ms, one hour.
            newEpisodeChecks.check("came to the front", 60 * 60_000L)
        }
    }

    /** Marks a place as watched and queues what comes after it. */
    fun markWatched(p: Library.Place) {
        val season = p.season?.let { VodSeason(p.seasonId ?: "", it, w.app.seasonName(it)) }
        val episode = VodEpisode(p.id, p.seasonId ?: "", p.episode ?: 0, p.episodeTitle ?: "", play = p.play)
        // Position equal to duration, together with completed, records the whole episode as
        // watched.
        library.savePlace(p.item, positionMs = 60_000, durationMs = 60_000,
            completed = true, season = season, episode = episode, fp = p.fp)
        // The copy is marked completed so the follow-up queueing treats this place as done.
        queueAfter(p.fp, p.item, p.copy(completed = true))
    }

    private fun finished(t: VodSession.Title) {
        // Only episodes have anything to queue after them.
        val episode = t.episode ?: return
        library.doneAt(t.item, t.season, episode)?.let {
            queueAfter(catalog.sourceFp, t.item, it, t.queue)
        }
    }

    internal fun queueAfter(fp: String, series: VodItem, done: Library.Place,
                            known: List<VodEpisode> = emptyList()) {
        // An unknown fingerprint queues nothing.
        val source = sourceOf(fp) ?: return
        scope.launch {
            newEpisodeChecks.queueAfter(fp, series, source, done, known, scope)
        }
    }

    fun setMyList(item: VodItem, on: Boolean) {
        // A series newly added with nothing known about it asks how far it was watched.
        val ask = on && item.kind == VodKind.Series &&
            library.follow(catalog.sourceFp, item.id) == null &&
            library.episodePlaces(item).isEmpty()
        library.setMyList(item, on)
        if (ask) askUpTo = item
    }

    fun startFromBeginning(series: VodItem) {
        val fp = catalog.sourceFp
        // Without a source nothing changes, not even the follow choice.
        val source = catalog.source ?: return
        library.chooseFollow(fp, series) { it.fromStart() }
        if (!library.inMyList(series)) library.setMyList(series, true)
        library.forgetWaiting(fp, series.id)
        scope.launch {
            newEpisodeChecks.fromBeginning(fp, series, source)
        }
    }

    fun setUpTo(series: VodItem, season: VodSeason?, episode: VodEpisode?) {
        val fp = catalog.sourceFp
        val source = catalog.source ?: return
        scope.launch {
            newEpisodeChecks.setUpTo(fp, series, source, season, episode)
        }
    }

    fun playNext(): Boolean {
        val t = watching ?: return false
        val next = t.queue.firstOrNull() ?: return false
        t.episode?.let {
            // Saves the current episode as finished at its full length before the next one starts
            // from 0 with the rest of the queue.
            library.savePlace(t.item, vod.length.value, vod.length.value, true, t.season, it,
                peek = peeking)
        }
        playEpisode(t.item, t.season, next, t.queue.drop(1), 0L, peeking)
        return true
    }

    /** Whether there is a choice of profile, or a PIN, worth asking about. */
    fun askWho(): Boolean {
        val s = account.saved ?: return false
        // A single profile without a PIN is never asked about.
        return s.profiles.size > 1 || s.profiles.any { it.hasPin }
    }

    private fun awayLongEnough(): Boolean {
        // A missing or unreadable last-active time counts as 0, which always asks.
        val last = prefs.lastActive.toLongOrNull() ?: 0L
        // Minutes are turned into ms, so 30 gives 1,800,000.
        return last == 0L || nowMillis() - last >= prefs.askWhoAfterMin * 60_000L
    }

    fun askWhoIsWatching(atStart: Boolean = false,
                         how: StartPlace.Asked = if (atStart) StartPlace.Asked.Start else StartPlace.Asked.Switch) {
        // Repeat calls while asking are ignored and keep the first call's settings.
        if (asking) return
        whoAtStart = atStart
        asked = how
        // The current profile is noted so it can be compared once the choice is made.
        askedFor = account.profileId
        hush()
        asking = true
    }

    fun doneWhoIsWatching() {
        if (!asking) return
        asking = false
        whoAtStart = false
        // When ordinary work isn't allowed, the held work is dropped rather than run.
        if (!ordinaryAllowed) {
            hushed.clear()
            return
        }
        val who = account.profile?.name ?: "someone"
        // Held work runs only when StartPlace.carriesOn accepts how it was asked and whether the
        // profile is unchanged.
        if (StartPlace.carriesOn(asked, account.profileId == askedFor)) {
            log.add("who's watching: $who carries on")
            unhush()
            return
        }
        // Otherwise the held work is dropped and a new landing is counted.
        hushed.clear()
        log.add("who's watching: $who is watching")
        landingFor = if (asked == StartPlace.Asked.Start) "startup" else "who's watching"
        landings++
    }
}
