/*
 * Plays one title at a time on a VideoEngine and publishes its status, position, length, pause
 * state and track badges as StateFlows. play records the title and its link resolver, mints a
 * fresh Owner, and launches a session coroutine that first cancels and joins the previous one.
 * open then resolves the link, through the PictureConnection when one is set, opens the player on
 * the worker dispatcher and hands over to watch. watch polls the player and settles on started,
 * stalled, ended, ended early or failed, calling open again to reopen where needed. Each step
 * checks requireOwner, so a later play, a stop or a change of playbackAuthority makes a stale
 * session cancel itself instead of driving the player.
 */
package tv.lorvizo.screens.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tv.lorvizo.connections.ConnectionTakenOver
import tv.lorvizo.connections.ConnectionsInUse
import tv.lorvizo.connections.PictureConnection
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.EndedEarly
import tv.lorvizo.portal.PortalTurnedAway
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.StreamRequest
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

/**
 * Plays one film, episode or catch-up programme at a time.
 */
class VodSession(
    internal val player: VideoEngine,
    internal val log: EventLog,
    private val scope: CoroutineScope,
    /** Every call into the player runs on this dispatcher. */
    internal val worker: CoroutineDispatcher,
    private val playbackAuthority: () -> Any? = { Unit },
) {

    // open sets Loading, Reconnecting or Stalled according to its reason, watch moves on to
    // Playing, Ended or Failed, and stop returns to Idle.
    sealed interface Status {
        data object Idle : Status
        data object Loading : Status
        data object Playing : Status
        data object Stalled : Status
        /** Reopening after the stream ended early. */
        data object Reconnecting : Status
        /**
         * takeOver is true only for ConnectionsInUse, the case where calling takeOver can help.
         */
        data class Failed(val message: String, val takeOver: Boolean = false) : Status
        data object Ended : Status
    }

    data class Title(
        val item: VodItem,
        val season: VodSeason? = null,
        val episode: VodEpisode? = null,
        val queue: List<VodEpisode> = emptyList(),
        /** Set when this plays as catch-up, together with the broadcast window. */
        val catchup: String? = null,
        val startsAt: Long? = null,
        val endsAt: Long? = null,
        /** The live channel this programme comes from, when there is one. */
        val channelId: String? = null,
        /** Hours of catch-up the channel offers (0 = none). */
        val archiveHours: Int = 0,
    ) {
        /**
         * For episode 3 with season 2 this gives "Name S2 E3"; an episode without a season shows
         * S0.
         */
        val label: String get() = if (episode != null) "${item.title} S${season?.number ?: 0} E${episode.number}" else item.title
    }

    internal val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status
    private val _position = MutableStateFlow(0L) // ms
    val position: StateFlow<Long> = _position
    private val _length = MutableStateFlow(0L) // ms
    val length: StateFlow<Long> = _length
    private val _paused = MutableStateFlow(false)
    val paused: StateFlow<Boolean> = _paused
    /** Badges describing the tracks of the playing stream. */
    internal val _badges = MutableStateFlow<List<String>>(emptyList())
    val badges: StateFlow<List<String>> = _badges
    // Cleared by stop; open returns quietly when it is null.
    var title: Title? = null
        private set
    private var session: Job? = null
    // Each play increments this, so two plays under the same authority still yield Owners that
    // compare unequal.
    private var playSerial = 0L
    // Volatile because owned reads it from coroutines on the worker as well as from callers.
    @Volatile private var activeAuthority: Owner? = null
    // Kept so that reopenings after stalls, early endings or a connection switch can ask for a
    // fresh link.
    private var resolve: (suspend () -> StreamRequest)? = null
    /** The connection the title plays on, when there is one. */
    internal var connection: PictureConnection? = null

    // True only for the Owner minted by the latest play while playbackAuthority still returns the
    // same authority; after stop the active owner is null, so nothing is owned.
    private fun owned(owner: Owner?): Boolean =
        owner != null && owner == activeAuthority && owner.authority == playbackAuthority()

    internal fun requireOwner(owner: Owner?) {
        // Throwing CancellationException makes a stale coroutine unwind like a cancellation, and
        // open rethrows it rather than showing a failure.
        if (!owned(owner)) throw CancellationException("Playback owner changed")
    }

    fun play(title: Title, startMs: Long, connection: PictureConnection? = null, after: Job? = null, resolve: suspend () -> StreamRequest) {
        // A null authority means nothing may play now, so the call is ignored and the previous
        // title stays as it was.
        val authority = playbackAuthority() ?: return
        val owner = Owner(authority, ++playSerial)
        activeAuthority = owner
        this.title = title
        this.resolve = resolve
        this.connection = connection
        // The early-ending streak belongs to the previous title and starts over here.
        early = 0
        earlyAt = -1
        _paused.value = false
        _position.value = startMs
        // An estimate from metadata until the player reports a length; a 45-minute episode gives
        // 2_700_000 ms, and 0 means unknown.
        _length.value = title.episode?.minutes?.toLong()?.times(60_000L) ?: title.item.minutes?.toLong()?.times(60_000L) ?: 0L
        val previous = session
        session = scope.launch {
            // The previous session is joined so that its player calls finish first; ownership is
            // checked after each suspension because another play may have begun meanwhile.
            previous?.let { it.cancel(); it.join() }
            requireOwner(owner)
            after?.join()
            requireOwner(owner)
            open(startMs, "user", owner)
        }
    }

    /** Reopens the current title at its current position. */
    fun takeOver() {
        // Reuses the current owner instead of minting one, so the reopening stays valid only until
        // the next play or stop.
        val owner = activeAuthority
        if (!owned(owner) || title == null) return
        val at = _position.value
        _status.value = Status.Loading
        val previous = session
        session = scope.launch {
            previous?.let { it.cancel(); it.join() }
            requireOwner(owner)
            open(at, "user", owner)
        }
    }

    internal suspend fun open(atMs: Long, reason: String, owner: Owner? = activeAuthority) {
        requireOwner(owner)
        val t = title ?: return
        // The reason decides which status is shown while the link is fetched.
        _status.value = when (reason) {
            "user" -> Status.Loading
            EARLY -> Status.Reconnecting
            else -> Status.Stalled
        }
        try {
            log.add("play ${t.label}: asking for the link ($reason)")
            val asked = nowMillis()
            // A connection resolves the link itself; without one, or when it gives none, ask the resolver directly.
            val request = connection?.resolve { resolve!!() } ?: resolve!!()
            requireOwner(owner)
            val linkMs = nowMillis() - asked
            // Ownership is checked again after stop so that a superseded session does not open its
            // stream once another owns the player.
            withContext(worker) {
                player.stop()
                requireOwner(owner)
                player.open(request, 3000)
                player.setVolume(100)
            }
            log.add("play ${t.label} from ${atMs / 1000} s ($reason, link in ${linkMs} ms, ${request.waitedMs} ms of it queued)")
            // watch runs in this same coroutine and returns only when playback ends, fails or is
            // reopened.
            watch(atMs, owner)
        } catch (e: Exception) {
            // Cancellation, including a lost owner, must propagate instead of turning into a
            // Failed status.
            if (e is CancellationException) throw e
            log.add("${t.label}: ${e.message}")
            // These messages are shown as they are; a take-over is offered when all connections are in use.
            _status.value = Status.Failed(
                if (e is PortalTurnedAway || e is ConnectionsInUse || e is ConnectionTakenOver) e.message ?: "" else w.player.couldntPlayThis(e.message ?: "").trim(),
                takeOver = e is ConnectionsInUse,
            )
        }
    }

    /** How many times in a row the stream ended early. */
    private var early = 0
    /** Where it last ended early, or -1. */
    private var earlyAt = -1L
    // Written by seekTo on the caller's thread and read inside watch.
    @Volatile private var skippedAt = 0L

    private suspend fun watch(startMs: Long, owner: Owner?) {
        fun stillOurs() = requireOwner(owner)
        var started = false
        var lastMove = nowMillis()
        var lastPos = -1L
        var lastSaved = 0L
        val opened = nowMillis()
        while (currentCoroutineContext().isActive) {
            // Polls every 100 ms until playback starts, then every 500 ms.
            delay(if (started) 500 else 100)
            stillOurs()
            // The three values are read in one hop to the worker so that they describe the same
            // moment.
            val (pos, len, problem) = withContext(worker) { Triple(player.position(), player.length(), player.problem) }
            if (problem == "stream ended") {
                val total = if (len > 0) len else _length.value
                // The furthest position seen is used, in case the player reports less once the
                // stream has ended.
                val at = lastPos.coerceAtLeast(pos)
                // A stream cut off on the far end looks like a normal ending.
                if (started && EndedEarly.at(at, total)) {
                    log.add("${title?.label}: ${EndedEarly.describe(at, total)}")
                    save(at, total)
                    // Early endings count as a streak only while they come close together.
                    if (earlyAt < 0 || at - earlyAt > EARLY_FRESH_MS) early = 0
                    earlyAt = at
                    early++
                    if (early > 3) {
                        log.add("${title?.label}: ended early $early times, giving up")
                        _status.value = Status.Failed(w.player.providerKeepsCutting)
                        return
                    }
                    // Reopen two seconds before the cut.
                    open((at - 2000).coerceAtLeast(0), EARLY, owner)
                    return
                }
                // A normal ending saves the full length as the position.
                save(total, total)
                _status.value = Status.Ended
                return
            }
            if (problem != null) {
                val held = connection
                if (held != null) {
                    // Ask the connection whether the title can go on elsewhere.
                    val resolved = try {
                        withContext(worker) { player.stop() }
                        // The exceptions not caught here leave watch and reach the catch in open,
                        // which turns them into a Failed status.
                        held.trouble(started)
                    } catch (e: ConnectionsInUse) {
                        _status.value = Status.Failed(e.message ?: "", takeOver = true)
                        return
                    } catch (e: ConnectionTakenOver) {
                        _status.value = Status.Failed(e.message ?: "", takeOver = false)
                        return
                    } catch (e: PortalTurnedAway) {
                        _status.value = Status.Failed(e.message ?: "", takeOver = false)
                        return
                    }
                    if (resolved) {
                        log.add("${title?.label}: the provider turned this screen away; playing on another connection")
                        // Before playback starts the floor is startMs, so the resume point is not
                        // lost; for example pos 0 with startMs 90_000 reopens at 90_000.
                        open((pos - 2000).coerceAtLeast(if (started) 0 else startMs), "user", owner)
                        return
                    }
                }
                // Reached when there is no connection or it found no other way to go on.
                _status.value = Status.Failed(w.player.couldntPlayProviderError)
                return
            }
            if (!started) {
                // Playback counts as started once the position moves or a picture has been shown.
                if (pos <= 0 && withContext(worker) { player.stats()?.displayedPictures ?: 0 } <= 0) {
                    if (nowMillis() - opened > 20_000) { _status.value = Status.Failed(w.player.couldntPlayNothingArrived); return }
                    continue
                }
                started = true
                // Seek to the resume point once playback is under way.
                if (startMs > 5000) withContext(worker) { player.seek(startMs, _length.value) }
                _status.value = Status.Playing
                _badges.value = withContext(worker) { player.badges() }
                continue
            }
            // Once the player knows the length, it replaces the metadata estimate.
            if (len > 0) _length.value = len
            if (pos != lastPos) {
                lastPos = pos
                lastMove = nowMillis()
                // For 1.5 s after a seek the reported position is ignored, so the position does
                // not jump back to where playback was before the seek took effect.
                if (nowMillis() - skippedAt > SKIP_SETTLE_MS) _position.value = pos
                if (_status.value != Status.Playing) _status.value = Status.Playing
            } else if (_paused.value) {
                // A paused picture is not a stalled one.
                lastMove = nowMillis()
            } else if (nowMillis() - lastMove > STALL_MS) {
                // Reached when the position has not moved for more than 20 s while playback is not
                // paused.
                log.add("${title?.label}: the picture stalled at ${pos / 1000} s; opening it again there")
                open(pos, "stalled", owner)
                return
            }
            // Progress is saved at most once every 10 s.
            if (nowMillis() - lastSaved > 10_000) { lastSaved = nowMillis(); save(pos, _length.value) }
        }
    }

    private fun save(pos: Long, len: Long) {
        val t = title ?: return
        // A zero position is never reported.
        if (pos > 0) onPlace(t, pos, len)
    }

    /** Called with the title, position and length as playback progresses. */
    var onPlace: (Title, Long, Long) -> Unit = { _, _, _ -> }

    fun togglePause() {
        val owner = activeAuthority
        if (!owned(owner)) return
        // The flag flips at once for the screen, and the engine follows on the worker only if this
        // is still the owning session.
        _paused.value = !_paused.value
        val p = _paused.value
        scope.launch(worker) { if (owned(owner)) player.setPaused(p) }
    }

    fun skip(ms: Long) = seekTo(_position.value + ms)

    fun seekTo(toMs: Long) {
        // With a length of 600_000 ms a target of 650_000 becomes 599_000, one second short of the
        // end; with an unknown length only negatives are clamped.
        val to = if (_length.value > 0) toMs.coerceIn(0L, _length.value - 1000) else toMs.coerceAtLeast(0L)
        skippedAt = nowMillis()
        _position.value = to
        val known = _length.value
        // The length is captured before launching, so the seek uses the value seen at the moment
        // of the call.
        scope.launch(worker) { player.seek(to, known) }
    }

    suspend fun audioTracks(): Pair<List<VideoEngine.Track>, Int> = withContext(worker) { player.audioTracks() }

    suspend fun subtitleTracks(): Pair<List<VideoEngine.Track>, Int> = withContext(worker) { player.subtitleTracks() }

    fun setAudioTrack(id: Int) = scope.launch(worker) { player.setAudioTrack(id) }

    fun setSubtitleTrack(id: Int) = scope.launch(worker) { player.setSubtitleTrack(id) }

    // Without immediately the engine is not stopped here; open stops it before the next title
    // plays.
    fun stop(immediately: Boolean = false) {
        connection?.let { leaving ->
            // Let the connection know this screen stopped watching.
            scope.launch { leaving.stoppedWatching() }
        }
        // Saving happens before title is cleared, because save needs the title.
        save(_position.value, _length.value)
        val previous = session
        session = null
        // Clearing the active owner makes every pending owner check fail, so the old session
        // unwinds.
        activeAuthority = null
        title = null
        // The player itself is stopped on the worker.
        val stopped = if (immediately) scope.launch(worker) { player.stop() } else null
        scope.launch {
            previous?.let { it.cancel(); it.join() }
            stopped?.join()
            // Its last status goes with it, unless a new play has begun meanwhile.
            if (session == null) { _status.value = Status.Idle; _badges.value = emptyList() }
        }
    }

    // Data class equality compares both the authority and the serial.
    internal data class Owner(val authority: Any, val serial: Long)

    private companion object {
        const val STALL_MS = 20_000L
        const val EARLY = "ended early"
        /**
         * Early endings more than five minutes apart do not add to the same streak.
         */
        const val EARLY_FRESH_MS = 300_000L
        const val SKIP_SETTLE_MS = 1_500L
    }
}
