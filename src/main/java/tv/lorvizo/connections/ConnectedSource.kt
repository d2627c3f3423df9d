package tv.lorvizo.connections

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.lorvizo.platform.ioDispatcher
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.source.GuideChannel
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.SourceLineup
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.StreamRequest
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodPage
import tv.lorvizo.source.VodSeason

/**
 * A playlist with several connections ([main] and the [extras]): listings come from the main
 * one, while each picture plays on a connection of its own, leased per screen through
 * [PictureConnection] and, across the account's devices, through [discovery].
 *
 * A stream asked for outside a [PictureConnection] plays on the default connection: the one
 * pinned to this device or profile ([pin]), else the one last used ([memory]), else the main one.
 * [scan] opens a connection's own source from its id and config.
 */
class ConnectedSource(
    private val main: Source,
    private val config: SourceConfig,
    private val extras: PlaylistConnections,
    private val scan: (String, SourceConfig) -> Source,
    private val discovery: ConnectionDiscovery,
    private val memory: ConnectionMemory,
    private val pin: () -> String?,
    private val pinCleared: (String) -> Unit,
    private val timing: ConnectionTiming = ConnectionTiming(),
) : Source {
    private class Held(val owner: Any, val connection: String)

    /** Which connection a stream resolved inside [PictureConnection.resolve] plays on. */
    internal class Use(val connection: String) : AbstractCoroutineContextElement(Use) {
        companion object Key : CoroutineContext.Key<Use>
    }

    private val lock = Mutex()
    private val held = java.util.concurrent.ConcurrentHashMap<Int, Held>()
    /** Screens whose connection was taken: who took it. */
    private val lost = HashMap<Int, Pair<Any, String>>()
    /** Connections the provider refused lately, until when. */
    private val avoid = HashMap<String, Long>()
    /** Connections just let go of, free for a new stream from when. */
    private val settleUntil = HashMap<String, Long>()
    /** The connection a screen was refused, for a take-over. */
    private val wanted = HashMap<Int, String>()
    private val sources = HashMap<String, Source>()
    private var pinWarned = false
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private var renewer: Job? = null

    /** "main" and the extras' ids, in order. */
    private val ids: List<String> = listOf(MAIN) + extras.extras.map { it.id }.filter { it != MAIN }.distinct()

    /** What people call a connection: its name, or its place. */
    fun nameOf(id: String): String =
        if (id == MAIN) "main connection"
        else extras.extras.firstOrNull { it.id == id }?.name?.takeIf { it.isNotBlank() } ?: "connection ${ids.indexOf(id) + 1}"

    private fun sourceOf(id: String): Source {
        if (id == MAIN) return main
        synchronized(sources) {
            return sources.getOrPut(id) {
                val extra = extras.extras.first { it.id == id }
                scan(id, configFor(extra))
            }
        }
    }

    /** The playlist's config with [extra]'s credentials in place of its own. */
    private fun configFor(extra: ExtraConnection): SourceConfig = when (config) {
        is SourceConfig.Xtream -> config.copy(
            server = extra.url ?: config.server,
            username = extra.username ?: config.username,
            password = extra.password ?: config.password,
        )
        is SourceConfig.Stalker -> config.copy(portal = config.portal.copy(mac = extra.mac ?: config.portal.mac))
        is SourceConfig.M3u -> config.copy(url = extra.url ?: config.url)
    }

    /** The pinned connection when it still exists; a pin to one that is gone is reported once. */
    private fun pinned(): String? {
        val p = pin() ?: return null
        if (p in ids) return p
        if (!pinWarned) {
            pinWarned = true
            pinCleared("no connection \"$p\" any more")
        }
        return null
    }

    private fun preferred(): String = pinned() ?: memory.get()?.takeIf { it in ids } ?: MAIN

    private suspend fun streamSource(): Source = sourceOf(currentCoroutineContext()[Use]?.connection ?: preferred())

    // ---- leases, for PictureConnection --------------------------------------------------------

    /**
     * A connection for screen [slot] on behalf of [owner]: the one the screen already holds, else
     * a free one (the pinned one only, for the main picture of a pinned device), waiting up to
     * [ConnectionTiming.queueMs] for one to come free. Returns it and how long it took.
     */
    internal suspend fun lease(slot: Int, owner: Any, allowAvoided: Boolean = true): Pair<String, Long> {
        val asked = nowMillis()
        while (true) {
            val remote = runCatching { discovery.leases() }.getOrNull()
            val pick = lock.withLock { choose(slot, owner, remote, allowAvoided) }
            if (pick != null) {
                val ok = runCatching { discovery.hold(pick, slot, false) }.getOrNull()
                if (ok != false) {
                    if (slot == 0) memory.set(pick)
                    val wait = lock.withLock { lost.remove(slot); wanted.remove(slot); settleUntil[pick] }?.minus(nowMillis()) ?: 0
                    if (wait > 0) delay(wait)
                    renewSoon()
                    return pick to nowMillis() - asked
                }
                // Taken meanwhile on another device: the next round sees whose it is.
                lock.withLock { if (held[slot]?.owner === owner) held.remove(slot) }
            }
            if (nowMillis() - asked >= timing.queueMs) {
                val holders = lock.withLock {
                    wanted[slot] = candidates(slot, null).first()
                    held.filterKeys { it != slot }.map { "picture ${it.key + 1} here" }
                }
                throw ConnectionsInUse((remote.orEmpty().filter { !it.mine }.map { it.device.ifBlank { "another screen" } } + holders).distinct())
            }
            delay(POLL_MS)
        }
    }

    private fun candidates(slot: Int, mine: String?): List<String> {
        if (slot == 0) pinned()?.let { return listOf(it) }
        return (listOfNotNull(mine, preferred()) + ids).distinct()
    }

    /** Picks and marks a free connection for [slot]; called under [lock]. */
    private fun choose(slot: Int, owner: Any, remote: List<ConnectionLease>?, allowAvoided: Boolean): String? {
        val now = nowMillis()
        val list = candidates(slot, held[slot]?.connection)
        fun free(id: String) = held.none { (s, h) -> s != slot && h.connection == id } &&
            remote.orEmpty().none { it.connection == id && !it.mine }
        val pick = list.firstOrNull { (avoid[it] ?: 0) <= now && free(it) }
            ?: if (allowAvoided) list.firstOrNull(::free) else null
        if (pick != null) held[slot] = Held(owner, pick)
        return pick
    }

    /** Lets go of [slot] if [owner] holds it; with [settle], returns once the provider let go too. */
    internal suspend fun release(slot: Int, owner: Any, settle: Boolean) {
        val gone = lock.withLock {
            lost.remove(slot)
            val h = held[slot]?.takeIf { it.owner === owner } ?: return@withLock null
            held.remove(slot)
            settleUntil[h.connection] = nowMillis() + timing.leaseWaitMs
            h
        } ?: return
        try {
            discovery.release(slot)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
        if (settle) delay(timing.leaseWaitMs)
    }

    /** The connection [owner] holds for [slot], by name. */
    internal fun heldName(slot: Int, owner: Any): String? =
        held[slot]?.takeIf { it.owner === owner }?.connection?.let(::nameOf)

    /** Who took [slot]'s connection from [owner], or null while it is still [owner]'s. */
    internal suspend fun takenBy(slot: Int, owner: Any): String? {
        lock.withLock { lost[slot]?.takeIf { it.first === owner }?.let { return it.second } }
        val h = lock.withLock { held[slot]?.takeIf { it.owner === owner } } ?: return null
        if (runCatching { discovery.hold(h.connection, slot, false) }.getOrNull() != false) return null
        return lose(slot, h)
    }

    private suspend fun lose(slot: Int, h: Held): String {
        val who = runCatching { discovery.leases() }.getOrNull()
            ?.firstOrNull { it.connection == h.connection && !it.mine }?.device?.ifBlank { null } ?: "another screen"
        lock.withLock {
            if (held[slot] === h) held.remove(slot)
            lost[slot] = h.owner to who
            wanted[slot] = h.connection
        }
        return who
    }

    /** Takes the connection [slot] wants from whoever holds it, and waits for the provider to let go. */
    internal suspend fun takeOver(slot: Int, owner: Any) {
        val id = lock.withLock { wanted[slot] ?: held[slot]?.connection } ?: candidates(slot, null).first()
        discovery.hold(id, slot, true)
        lock.withLock {
            held.filter { it.key != slot && it.value.connection == id }.forEach { (s, h) ->
                lost[s] = h.owner to "picture ${slot + 1} here"
                wanted[s] = id
            }
            held.entries.removeAll { it.key != slot && it.value.connection == id }
            held[slot] = Held(owner, id)
            lost.remove(slot)
            wanted.remove(slot)
            avoid.remove(id)
            settleUntil[id] = nowMillis() + timing.leaseWaitMs
        }
        renewSoon()
    }

    /**
     * After a player error on [slot]: whether playback can go on on another connection, now held.
     * Throws [ConnectionTakenOver] when another screen took this one, and [ConnectionsInUse] when
     * the others are all busy. False when there is no other connection to try. The refused one
     * is left alone for a while: longer when it refused from the start ([started] false).
     */
    internal suspend fun trouble(slot: Int, owner: Any, started: Boolean): Boolean {
        val h = lock.withLock {
            lost[slot]?.takeIf { it.first === owner }?.let { throw ConnectionTakenOver(it.second) }
            held[slot]?.takeIf { it.owner === owner }
        } ?: return false
        if (runCatching { discovery.hold(h.connection, slot, false) }.getOrNull() == false)
            throw ConnectionTakenOver(lose(slot, h))
        val others = lock.withLock {
            avoid[h.connection] = nowMillis() + if (started) AVOID_CUT_MS else AVOID_REFUSED_MS
            val now = nowMillis()
            (if (slot == 0 && pinned() != null) emptyList() else ids - h.connection).filter { (avoid[it] ?: 0) <= now }
        }
        if (others.isEmpty()) return false
        lock.withLock {
            if (held[slot] === h) held.remove(slot)
            settleUntil[h.connection] = nowMillis() + timing.leaseWaitMs
        }
        lease(slot, owner, allowAvoided = false)
        return true
    }

    /** Keeps the account's leases of this device alive while any screen holds one. */
    private fun renewSoon() {
        synchronized(this) {
            if (renewer?.isActive == true) return
            renewer = scope.launch {
                while (true) {
                    delay(RENEW_MS)
                    val now = lock.withLock { held.toMap() }
                    if (now.isEmpty()) break
                    for ((slot, h) in now)
                        if (runCatching { discovery.hold(h.connection, slot, false) }.getOrNull() == false) lose(slot, h)
                }
            }
        }
    }

    // ---- Source -------------------------------------------------------------------------------

    override suspend fun loadLineup(progress: (String) -> Unit): SourceLineup = main.loadLineup(progress)
    override suspend fun streamGuide(channels: List<GuideChannel>, from: Long, to: Long, onBatch: (List<SourceProgramme>) -> Unit): Int? =
        main.streamGuide(channels, from, to, onBatch)
    override suspend fun pastGuide(channelId: String, at: Long): List<SourceProgramme> = main.pastGuide(channelId, at)
    override suspend fun vodCategories(): List<VodCategory> = main.vodCategories()
    override suspend fun vodPage(categoryId: String, page: Int): VodPage = main.vodPage(categoryId, page)
    override suspend fun searchVod(query: String): List<VodItem> = main.searchVod(query)
    override suspend fun vodDetails(item: VodItem): VodItem = main.vodDetails(item)
    override suspend fun seasons(series: VodItem): List<VodSeason> = main.seasons(series)
    override suspend fun episodes(series: VodItem, season: VodSeason): List<VodEpisode> = main.episodes(series, season)
    override fun forgetSeries(series: VodItem) = main.forgetSeries(series)
    override fun addressNow(): String? = main.addressNow()
    override suspend fun guideAddresses(): List<String> = main.guideAddresses()

    override suspend fun resolveVod(play: String): StreamRequest = streamSource().resolveVod(play)
    override suspend fun resolveStream(stream: String): StreamRequest = streamSource().resolveStream(stream)
    override suspend fun resolveArchive(channelId: String, stream: String, start: Long, durationS: Long): StreamRequest =
        streamSource().resolveArchive(channelId, stream, start, durationS)

    /** Runs [block] with its streams on [connection]. */
    internal suspend fun <T> on(connection: String, block: suspend () -> T): T = withContext(Use(connection)) { block() }

    companion object {
        const val MAIN = "main"
        private const val POLL_MS = 250L
        private const val RENEW_MS = 60_000L
        private const val AVOID_CUT_MS = 2 * 60_000L
        private const val AVOID_REFUSED_MS = 10 * 60_000L

        /**
         * How many days of catch-up the playlist keeps: the depth most of its archived channels
         * have, in whole days (rounded up); adult channels count only with [adult]. Null when no
         * channel keeps an archive.
         */
        fun measureCatchupDays(lineup: SourceLineup, adult: Boolean): Int? =
            lineup.channels.asSequence()
                .filter { it.archiveHours > 0 && (adult || !it.adult && !it.censored) }
                .map { (it.archiveHours + 23) / 24 }
                .groupingBy { it }.eachCount()
                .maxWithOrNull(compareBy<Map.Entry<Int, Int>> { it.value }.thenBy { it.key })?.key
    }
}
