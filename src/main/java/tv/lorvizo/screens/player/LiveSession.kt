package tv.lorvizo.screens.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tv.lorvizo.connections.ConnectionTakenOver
import tv.lorvizo.connections.ConnectionsInUse
import tv.lorvizo.connections.PictureConnection
import tv.lorvizo.lineup.CopyMoves
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.Captions
import tv.lorvizo.player.FreezeRules
import tv.lorvizo.player.Incidents
import tv.lorvizo.player.RestartBudget
import tv.lorvizo.player.RestartPacing
import tv.lorvizo.screens.compat.singleThreadDispatcher
import tv.lorvizo.portal.PortalTurnedAway
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.PlaylistProblems
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceHttpException
import tv.lorvizo.source.StreamRequest
import tv.lorvizo.words.w

/**
 * A live channel on screen and everything needed to bring it back.
 *
 * `tune()` opens a channel, `watch()` looks after it while it plays,
 * and the transport controls (`pause`, `seekTo`, `goLive`) act on it.
 */
class LiveSession(
    /** The video surface. */
    internal val player: VideoEngine,
    /** The application's log of what it did. */
    internal val log: EventLog,
    private val scope: CoroutineScope,
    /** Whoever may play now; a session started under another one stops answering. */
    private val playbackAuthority: () -> Any? = { Unit },
) {
    /** Everything that happens on the player happens on this one thread. */
    val worker: ExecutorCoroutineDispatcher = singleThreadDispatcher("player")

    sealed interface Status {
        data object Idle : Status
        data class Tuning(val channel: SourceChannel) : Status
        data class Playing(val channel: SourceChannel) : Status
        data class Recovering(val channel: SourceChannel, val reason: String) : Status
        data class Failed(val channel: SourceChannel, val message: String, val takeOver: Boolean = false, val refused: Boolean = false) : Status
    }

    internal val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status
    /** Labels on the picture, fetched on the player's worker once the picture is up. */
    internal val _badges = MutableStateFlow<List<String>>(emptyList())
    val badges: StateFlow<List<String>> = _badges

    /** Held by hand, which is what makes it not a [Status]. */
    private val _paused = MutableStateFlow(false)
    val paused: StateFlow<Boolean> = _paused

    /** How long each fixed freeze took to fix, in ms. */
    private val _recoveries = MutableStateFlow<List<Long>>(emptyList())
    val recoveries: StateFlow<List<Long>> = _recoveries

    private var session: Job? = null

    /** Who started the session that is on screen now. Only they may still touch the screen; the counter orders one owner after another so an old one can tell it has been overtaken. */
    private var playSerial = 0L
    // Read from the worker and from watch, so writes must be seen across threads.
    @Volatile private var activeAuthority: Owner? = null

    /** Where this channel's copies are, and which of them is on screen. */
    internal val copyMoves = CopyMoves()

    var onCopyMoved: ((SourceChannel) -> Unit)? = null

    var onIncident: ((String, String) -> Unit)? = null

    var onRefused: ((SourceChannel) -> Unit)? = null

    internal data class Owner(val authority: Any, val serial: Long)

    private fun owned(owner: Owner?): Boolean {
        /**
         * A null owner is never owned. A matching owner also loses once the authority it was made
         * under is no longer the current one.
         */
        return owner != null && owner == activeAuthority && owner.authority == playbackAuthority()
    }

    /** Stops the caller's work once a newer session has taken over. */
    internal fun requireOwner(owner: Owner?) {
        // This is a CancellationException, so a coroutine that hits it unwinds as cancelled rather
        // than failed.
        if (!owned(owner)) throw CancellationException("Playback owner changed")
    }

    /** Everything needed to bring the current channel back. */
    internal class Session(
        val channel: SourceChannel,
        val resolve: suspend () -> StreamRequest,
        val archive: (suspend (Long) -> StreamRequest)?,
        val connection: PictureConnection?,
        /** Where other copies of the channel come from. Null when there are none. */
        val copies: CopyPlan? = null,
    )

    /** Finds the next copy of a channel to move to. */
    class CopyPlan(val next: suspend (SourceChannel, Set<String>) -> CopyTarget?)

    data class CopyTarget(
        val channel: SourceChannel,
        val resolve: suspend () -> StreamRequest,
        val archive: (suspend (Long) -> StreamRequest)?,
    )

    /** Whether the open channel can be rewound. */
    val canRewind: Boolean get() = last?.archive != null

    /** The channel on screen, if any. */
    val channel: SourceChannel? get() = last?.channel

    /** The moment being played, in epoch seconds. */
    internal val _behind = MutableStateFlow<Long?>(null)
    val behind: StateFlow<Long?> = _behind
    val notice = MutableStateFlow<String?>(null)
    /** Where the open stream starts and ends, in epoch seconds, when the link says so. */
    @Volatile internal var streamStart: Long? = null
    @Volatile internal var streamEnd: Long? = null

    /** Until when the freeze watch holds off, after a seek. */
    @Volatile private var quietUntil = 0L

    /** How far a live stream trails now, in seconds, from short pauses. */
    @Volatile private var liveDelay = 0L

    /** Stream options, used when a channel is opened. */
    var options = VideoEngine.Options()
    /** Restarts allowed in a row; cleared on every play. */
    internal val restarts = RestartBudget()
    /** Set when a freeze is noticed; cleared when the picture comes back. */
    @Volatile internal var recoveringSince = 0L
    /** When restarting was last given up on. Zero is never. */
    @Volatile internal var lastStallAt = 0L
    @Volatile private var reopenedEarly = false
    /** When the picture last moved on. */
    @Volatile internal var lastPictureAt = 0L
    private var pausedSince = 0L
    private var volume = 100
    var bufferMs = 3000
    var recovery = true

    // Held as Compose state so views reading channel or canRewind update when it changes.
    internal var last: Session? by mutableStateOf(null)

    /** Play a channel, stopping the previous one's connection when it is a different one. */
    fun play(channel: SourceChannel, resolve: suspend () -> StreamRequest, archive: (suspend (Long) -> StreamRequest)? = null, from: Long? = null, connection: PictureConnection? = null, copies: CopyPlan? = null) {
        // Whose session this is now; everything it still wants to do is judged against it, not against a switch it sat through.
        val authority = playbackAuthority() ?: return
        // Every play gets a new serial, even under the same authority, so an action captured
        // before a replay no longer matches and is dropped.
        val owner = Owner(authority, ++playSerial)
        activeAuthority = owner
        // A reopen that keeps the same connection object keeps it running.
        last?.connection?.takeIf { it !== connection }?.let { previous -> scope.launch { previous.stop() } }
        last = Session(channel, resolve, archive, connection, copies)
        copyMoves.chosen(channel.id)
        // Leaving mid-recovery stops recovering.
        giveUpRecovery()
        // A fresh stretch of tuning gets a fresh budget.
        restarts.clear()
        reopenedEarly = false
        _paused.value = false
        liveDelay = 0
        // Null when opening live.
        _behind.value = from
        val previous = session
        // The previous job is not cancelled here; it is handed to the new run.
        session = scope.launch { runPlayback(previous, owner, channel, resolve, archive, from, connection) }
    }

    /**
     * One play, start to end: waits for the previous run to finish, tunes, watches, and after
     * trouble opens the channel again (or one of its copies, when live) within the restart budget.
     */
    private suspend fun runPlayback(previous: Job?, owner: Owner, first: SourceChannel, firstResolve: suspend () -> StreamRequest, firstArchive: (suspend (Long) -> StreamRequest)?, from: Long?, connection: PictureConnection?) {
        previous?.cancelAndJoin()
        requireOwner(owner)
        var channel = first
        var resolve = firstResolve
        var archive = firstArchive
        // The moment to open at, in epoch seconds; null is live.
        var at = from
        var reason = "user"
        val tried = mutableSetOf(first.id)
        // A new play measures positions from its own link.
        streamStart = null
        streamEnd = null
        _status.value = Status.Tuning(channel)
        suspend fun fail(message: String, takeOver: Boolean = false, refused: Boolean = false) {
            log.add("${channel.name}: $message")
            _status.value = Status.Failed(channel, message, takeOver, refused)
            withContext(worker) { player.stop() }
        }
        while (true) {
            val problem = try {
                val start = at
                tune(channel, reason, connection, owner) { resolveThroughConnection(connection, start, resolve, archive) }
                watch(channel, connection)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ConnectionsInUse) {
                return fail(e.message.orEmpty(), takeOver = true)
            } catch (e: Exception) {
                // A provider that turns the account away is not retried: the playlist needs a look.
                if (generateSequence<Throwable>(e) { it.cause }.any { it is PortalTurnedAway || (it as? SourceHttpException)?.status in setOf(401, 403) }) {
                    requireOwner(owner)
                    onRefused?.invoke(channel)
                    return fail(PlaylistProblems.reason(e), refused = true)
                }
                log.add("${channel.name}: ${e.message}")
                if (at != null) CATCHUP_UNAVAILABLE else NO_LINK
            }
            requireOwner(owner)
            if (problem == "stopped") return
            if (problem.startsWith(TAKEN_OVER)) return fail(ConnectionTakenOver(problem.removePrefix(TAKEN_OVER)).message.orEmpty())
            log.add("${channel.name}: $problem")
            onIncident?.invoke(Incidents.facts(problem)["incident"] ?: "playback", "${channel.name}: $problem")
            if (!throttle(channel)) return
            if (recoveringSince == 0L) recoveringSince = nowMillis()
            if (at != null) {
                // A recording that ran out has reached live; otherwise it reopens a little before where it was.
                at = if (problem == VideoEngine.ENDED) null else _behind.value?.let { it - RESUME_OVERLAP_S } ?: at
                if (at == null) { streamStart = null; streamEnd = null; _behind.value = null }
            }
            val copy = if (at == null) last?.copies?.next(channel, tried) else null
            if (copy != null) {
                log.add("${channel.name}: moving to ${copy.channel.name}")
                tried += copy.channel.id
                channel = copy.channel
                resolve = copy.resolve
                archive = copy.archive
                last = Session(channel, resolve, archive, connection, last?.copies)
                copyMoves.chosen(channel.id)
                onCopyMoved?.invoke(channel)
            }
            _status.value = Status.Recovering(channel, problem)
            reason = problem
        }
    }

    fun togglePause() = if (_paused.value) resume() else pause()

    fun pause() {
        if (_paused.value || last == null) return
        // On live there is no position yet, so pausing pins it at now.
        val base = _behind.value ?: nowSeconds()
        _behind.value = base
        pausedSince = nowMillis()
        _paused.value = true
        scope.launch(worker) { player.setPaused(true) }
    }

    fun resume() {
        // Each action re-checks it was started by the session still on screen: a tap left on an old tile must not land on the new one.
        val owner = activeAuthority.takeIf(::owned) ?: return
        val s = last ?: return
        if (!_paused.value) return
        val waited = (nowMillis() - pausedSince) / 1000
        // Waited is in whole seconds. Example: a 12 s pause on live adds 12 to liveDelay, and the
        // watch then shows now minus that.
        if (waited < 20) {
            // A short pause just carries on. Only live has a moving edge, which is now that much further ahead.
            if (streamStart == null) liveDelay += waited
            _paused.value = false
            // Checked again on the worker, since another play may have taken over before this
            // runs.
            scope.launch(worker) { if (owned(owner)) player.setPaused(false) }
        } else if (s.archive != null) {
            // A long pause on a rewindable channel reopens at the moment it was paused on; without
            // an archive it goes back to live.
            play(s.channel, s.resolve, s.archive, from = _behind.value, connection = s.connection, copies = s.copies)
        } else {
            goLive()
        }
    }

    /**
     * Seek within the open recording, or reopen the channel at that time.
     *
     * Close enough to now goes back to live.
     */
    fun seekTo(at: Long) {
        val owner = activeAuthority.takeIf(::owned) ?: return
        val s = last ?: return
        if (s.archive == null) return
        val start = streamStart
        val end = streamEnd
        // Anything within 10 s of now counts as live and reopens the live stream.
        if (at >= nowSeconds() - LIVE_EDGE_S) {
            goLive()
        } else if (start != null && at >= start && (end == null || at < end)) {
            // Inside the open recording: a seek, with the freeze watch held off while it lands.
            quietUntil = nowMillis() + SEEK_GRACE_MS
            _behind.value = at
            _paused.value = false
            // Example: 90 s after the recording's start seeks to 90 000 ms. A seek to its very
            // start becomes 1 000 ms, never 0.
            val offset = ((at - start) * 1000).coerceAtLeast(MIN_SEEK_MS)
            scope.launch(worker) {
                if (owned(owner)) {
                    player.setPaused(false)
                    player.seek(offset)
                }
            }
            // Whole minutes, rounded down.
            log.add("${s.channel.name}: skip within the recording to ${(nowSeconds() - at) / 60} min behind live")
        } else {
            play(s.channel, s.resolve, s.archive, from = at, connection = s.connection, copies = s.copies)
        }
    }

    /** Skip backwards or forwards from the current position. */
    fun skip(seconds: Long) {
        // When live, the base is now. Example: skip(-30) lands 30 s back, past the 10 s live edge,
        // so it seeks or reopens rather than staying live.
        val base = _behind.value ?: nowSeconds()
        seekTo(base + seconds)
    }

    /** Back to the live stream: a reopen. */
    fun goLive() {
        // A tap from a session that is no longer current does nothing.
        if (!owned(activeAuthority)) return
        val s = last ?: return
        play(s.channel, s.resolve, s.archive, from = null, connection = s.connection, copies = s.copies)
    }

    internal fun nowSeconds(): Long = nowMillis() / 1000

    /** Mute, or set the volume back to full. */
    fun setMuted(muted: Boolean) {
        volume = if (muted) 0 else 100
        scope.launch(worker) { player.setVolume(volume) }
    }

    /** Stop playback; with [immediately], the player itself is stopped right away too. */
    fun stop(immediately: Boolean = false): Job {
        // Leaving mid-recovery is not recovering.
        giveUpRecovery()
        last?.connection?.let { conn -> scope.launch { conn.stop() } }
        val previous = session
        session = null
        // With no active owner, every later owned() check fails, so pending actions on the worker
        // do nothing.
        activeAuthority = null
        last = null
        _behind.value = null
        _paused.value = false
        val stopped = if (immediately) scope.launch(worker) { player.stop() } else null
        // The returned job ends only once the old session has finished and, with immediately, the
        // player has stopped.
        return scope.launch {
            previous?.cancelAndJoin()
            stopped?.join()
            // Cleared again after the old session has ended, so a recovery it marked while winding
            // down is not counted.
            giveUpRecovery()
            // Its last status goes with it, unless a new play has begun meanwhile.
            if (session == null) { _status.value = Status.Idle; _badges.value = emptyList() }
        }
    }

    suspend fun stats() = withContext(worker) { player.stats() }
    suspend fun audioTracks() = withContext(worker) { player.audioTracks() }
    suspend fun subtitleTracks() = withContext(worker) { player.subtitleTracks() }
    fun setAudioTrack(id: Int) = scope.launch(worker) { player.setAudioTrack(id) }
    fun setSubtitleTrack(id: Int) = scope.launch(worker) { player.setSubtitleTrack(id) }

    /** Freeze the picture on purpose, to test freeze recovery. */
    fun freezeForTest() {
        last ?: return
        log.add("test: freezing the picture on purpose")
        scope.launch(worker) { player.freezePictureForTest() }
    }

    internal suspend fun tune(channel: SourceChannel, reason: String, connection: PictureConnection? = null, owner: Owner, resolve: suspend () -> StreamRequest) {
        // The old picture stops before the link is asked for, so nothing old plays during the
        // wait.
        withContext(worker) { player.stop() }
        _badges.value = emptyList()
        log.add("tune ${channel.number} ${channel.name}: asking for the link ($reason)")
        val asked = nowMillis()
        requireOwner(owner)
        val stream = resolve()
        // The ask is a suspension too: whoever took over meanwhile wins.
        requireOwner(owner)
        val linkMs = nowMillis() - asked
        // Where the previous link started, so the new one opens at the same moment.
        val wanted = streamStart
        // A link that gives no start keeps the previous one, so positions stay measured from a
        // known base.
        streamStart = stream.startsAt ?: streamStart
        streamEnd = stream.endsAt
        // How far into the new link that moment is, in seconds; zero opens at its start.
        val offset = wanted?.let { old -> stream.startsAt?.let { maxOf(old - it, 1L) } } ?: 0L
        withContext(worker) {
            requireOwner(owner)
            player.open(stream, bufferMs, options, offset)
            player.setVolume(volume)
        }
        // The open does not always land where it was asked to: once it plays, seek again if it is far off.
        if (offset > 0)
            scope.launch(worker) {
                val deadline = nowMillis() + START_CHECK_MS
                // Waits up to 8 s for playback to report a position, checking every 250 ms, then
                // gives it half a second to settle.
                while (player.position() <= 0 && nowMillis() < deadline) delay(250)
                delay(500)
                val at = player.position()
                // Position is in ms and offset in s. Example: offset 60 expects 60 000 ms, and a
                // position of 85 000 is 25 000 off, beyond the 20 000 tolerance, so it seeks.
                if (at > 0 && owned(owner) && abs(at - offset * 1000) > START_TOLERANCE_MS && player.seekable()) {
                    log.add("${channel.name}: opened ${at / 1000} s in, moving to $offset s")
                    quietUntil = nowMillis() + SEEK_GRACE_MS
                    player.seek(offset * 1000)
                }
            }
        val behind = _behind.value?.let { ", ${(nowSeconds() - it) / 60} min behind live" } ?: ""
        // The address that actually answered.
        val via = connection?.addressNow()?.let { ", via $it" } ?: ""
        log.add("tune ${channel.number} ${channel.name} ($reason, link in ${linkMs} ms, ${stream.waitedMs} ms of it queued$via$behind)")
    }

    /**
     * Watch a channel once it should be playing, until something is wrong.
     *
     * Returns what went wrong, or "stopped" once the session ends.
     */
    internal suspend fun watch(channel: SourceChannel, connection: PictureConnection? = null): String {
        val since = nowMillis()
        // When the connection was last asked whether someone else has taken it.
        var asked = since
        val judge = FreezeRules()
        var pictured = false
        var lastVideo = 0
        while (coroutineContext.isActive) {
            // Quick polls until the first picture, then once a second.
            delay(if (pictured) 1000L else FIRST_PICTURE_POLL_MS)
            player.problem?.let { return it }
            // Held, not judged, while paused or just after a seek.
            if (_paused.value || nowMillis() < quietUntil) {
                judge.hold()
                continue
            }
            val stats = withContext(worker) { player.stats() } ?: continue
            val base = streamStart
            if (base != null) {
                // Example: a start S and a position of 45 500 ms give S + 45, with ms truncated to
                // whole seconds.
                _behind.value = base + withContext(worker) { player.position() } / 1000
            } else if (liveDelay > 0) {
                _behind.value = nowSeconds() - liveDelay
            }
            val video = judge.read(stats.displayedPictures, stats.decodedVideo, stats.playedAudioBuffers, stats.decodedAudio)
            // Only a rise in shown pictures counts as the picture moving on.
            if (video > lastVideo) lastPictureAt = nowMillis()
            lastVideo = video
            if (!pictured) {
                if (video > 0) {
                    pictured = true
                    withContext(worker) { player.setVolume(volume) }
                    _status.value = Status.Playing(channel)
                    _badges.value = withContext(worker) { player.badges() }
                    if (options.autoCaptions) withContext(worker) {
                        // Caption tracks can turn up a little after the picture, so ask a few times.
                        var tracks = player.subtitleTracks().first
                        // At most 10 more tries, 300 ms apart, so captions wait about 3 s at most.
                        repeat(CAPTION_TRIES) {
                            if (tracks.isEmpty()) {
                                delay(CAPTION_WAIT_MS)
                                tracks = player.subtitleTracks().first
                            }
                        }
                        Captions.autoTrack(tracks.map { it.id to it.name }, options.subtitleLanguage)?.let { id ->
                            player.setSubtitleTrack(id)
                            log.add("captions: on by themselves, ${tracks.first { it.id == id }.name}")
                        }
                    }
                    log.add("picture after ${nowMillis() - since} ms ${_badges.value.joinToString(" ")}")
                    val recovering = recoveringSince
                    if (recovering != 0L) {
                        recoveringSince = 0L
                        val ms = nowMillis() - recovering
                        log.add("${channel.name}: freeze fixed in $ms ms")
                        _recoveries.value = _recoveries.value + ms
                    }
                    continue
                }
                // Gets -1 when there has been no stall. The reopenedEarly flag allows one early
                // reopen per play, since play resets it.
                if (RestartPacing.reopenEarly(if (lastStallAt == 0L) -1L else nowMillis() - lastStallAt, nowMillis() - since, stats.readBytes, reopenedEarly)) {
                    reopenedEarly = true
                    return "nothing arrived in 6 s, just after a stall"
                }
                // Checked only until the first picture; after that, freezes are judged instead.
                if (nowMillis() - since > 20_000L) return "no picture after 20 s"
                continue
            }
            // Someone else taking the connection is checked only once pictures show, and at most
            // every 10 s.
            if (connection != null && nowMillis() - asked >= CONNECTION_TELL_MS) {
                asked = nowMillis()
                connection.playing()?.let { return TAKEN_OVER + it }
            }
            val problem = when (judge.judge()) {
                null -> null
                FreezeRules.Problem.Frozen -> "picture froze, sound kept playing ${stats.description}"
                FreezeRules.Problem.Stalled -> "stream stalled ${stats.description}"
            }
            if (problem != null) {
                // With recovery off, the problem is only logged and the watch carries on.
                if (recovery) return problem
                log.add("${channel.name}: $problem (freeze recovery is off)")
                judge.hold()
            }
        }
        return "stopped"
    }

    /** Whether another restart fits the budget; when it does not, gives up on the channel. */
    internal suspend fun throttle(channel: SourceChannel): Boolean {
        if (restarts.spend(nowMillis())) return true
        log.add("${channel.name}: ${restarts.count - 1} restarts in 2 min, stopped trying")
        // Read by the early-reopen rule in watch.
        lastStallAt = nowMillis()
        _status.value = Status.Failed(channel, w.player.notSendingAPicture(channel.name))
        if (recoveringSince != 0L) {
            recoveringSince = 0L
            log.add("${channel.name}: freeze not fixed")
        }
        restarts.clear()
        withContext(worker) { player.stop() }
        return false
    }

    /** Stop counting a recovery that was left unfinished. */
    private fun giveUpRecovery() {
        if (recoveringSince != 0L) log.add("left while recovering")
        recoveringSince = 0L
    }

    /** Stop and let go: frees the player and the connection. */
    fun release() {
        last?.connection?.let { conn -> scope.launch { conn.stop() } }
        // Cancels without waiting; the player is released on the worker after any work already
        // queued there.
        session?.cancel()
        scope.launch(worker) { player.release() }.invokeOnCompletion { worker.close() }
    }

    /** Take the connection over from whoever holds it, then play the channel again. */
    fun takeOver() {
        val owner = activeAuthority.takeIf(::owned) ?: return
        val s = last ?: return
        _status.value = Status.Tuning(s.channel)
        scope.launch {
            try {
                s.connection?.takeOver()
            } catch (e: Throwable) { log.add("couldn't take a connection over: ${e.message}") }
            // Taking over can suspend. The channel is replayed only if no other session started
            // meanwhile, and it is replayed even when the takeover failed.
            if (owned(owner)) play(s.channel, s.resolve, s.archive, from = null, connection = s.connection, copies = s.copies)
        }
    }

    companion object {
        /** What [watch] returns, followed by who, when someone else has taken the connection. */
        const val TAKEN_OVER = "taken over: "
        const val CATCHUP_UNAVAILABLE = "catch-up unavailable"
        const val NO_LINK = "couldn't get a link"
        const val CONNECTION_TELL_MS = 10_000L
        const val FIRST_PICTURE_POLL_MS = 100L
        const val CAPTION_TRIES = 10
        const val CAPTION_WAIT_MS = 300L
        const val QUICK_END_MS = 10_000L
        const val SHORT_PAUSE_MS = 20_000L
        const val LIVE_EDGE_S = 10L
        const val RESUME_OVERLAP_S = 2L
        const val SEEK_GRACE_MS = 6_000L
        const val MIN_SEEK_MS = 1_000L
        const val START_CHECK_MS = 8_000L
        const val START_TOLERANCE_MS = 20_000L
    }
}
