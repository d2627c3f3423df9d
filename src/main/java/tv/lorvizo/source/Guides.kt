package tv.lorvizo.source

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/** A channel as a guide lists it: its [id] in that guide, its display [name], the [guide]'s address. */
data class GuideListing(
    val id: String,
    val name: String?,
    val guide: String = "",
    val icon: String? = null,
)

/**
 * One guide read for a report: [source] is "playlist" for the guide the source itself offers and
 * empty for one the config adds; [label] names it for people.
 */
data class GuideFeed(
    val source: String,
    val url: String,
    val label: String,
    val ok: Boolean,
    val listings: List<GuideListing>,
    val error: String?,
)

/**
 * Which listing of which guide serves which lineup channel. A picked channel takes only its pick;
 * any other channel not already [taken] takes the listing with its guide id, or, when [byName],
 * the listing whose name reduces to the same as the channel's. Listing id to channel ids.
 */
internal fun matchListings(
    guide: String,
    listings: List<GuideListing>,
    channels: List<GuideChannel>,
    picks: Map<String, GuidePick>,
    byName: Boolean,
    taken: Set<String>,
): Map<String, List<String>> {
    val byId = listings.associateBy { it.id.lowercase() }
    val byKey = if (byName) listings.filter { !it.name.isNullOrBlank() }.groupBy { Xmltv.key(it.name!!) } else emptyMap()
    val out = HashMap<String, MutableList<String>>()
    for (c in channels) {
        val pick = picks[c.id]
        val listing = when {
            pick != null -> byId[pick.id.lowercase()]?.takeIf { pick.guide == guide }
            c.id in taken -> null
            else -> c.epgId?.let { byId[it.lowercase()] } ?: byKey[Xmltv.key(c.name)]?.firstOrNull()
        } ?: continue
        out.getOrPut(listing.id.lowercase()) { mutableListOf() } += c.id
    }
    return out
}

/**
 * Reads the XMLTV guide at [url], handing the programmes between [from] and [to] of the listings
 * [match] picks (listing id, lower case, to lineup channel ids) to [onBatch], renamed to their
 * channels. How many were handed over.
 */
internal suspend fun streamFeed(
    url: String,
    from: Long,
    to: Long,
    match: (List<GuideListing>) -> Map<String, List<String>>,
    onBatch: (List<SourceProgramme>) -> Unit,
): Int {
    var wanted: Map<String, List<String>> = emptyMap()
    var count = 0
    val batch = ArrayList<SourceProgramme>()
    SourceHttp.get(url, timeoutS = 300) { input ->
        Xmltv.read(input, url, { wanted = match(it) }) { p ->
            if (p.stop <= from || p.start >= to) return@read
            val ids = wanted[p.channelId.lowercase()] ?: return@read
            for (id in ids) batch += p.copy(channelId = id)
            if (batch.size >= 1000) { count += batch.size; onBatch(batch.toList()); batch.clear() }
        }
    }
    if (batch.isNotEmpty()) { count += batch.size; onBatch(batch.toList()) }
    return count
}

/** Past programmes read from XMLTV guides, kept a while per guide for the listings asked about. */
internal class PastGuides(private val keepS: Long = 1800) {
    private class Held(val at: Long, val wanted: Set<String>, val byListing: Map<String, List<SourceProgramme>>)

    private val held = ConcurrentHashMap<String, Held>()
    private val lock = Mutex()

    /** The programmes of listing [listingId] in [url] on the day (UTC) of [at]; [wanted] names the other listings to keep. */
    suspend fun day(url: String, listingId: String, at: Long, wanted: () -> Set<String>): List<SourceProgramme> {
        val id = listingId.lowercase()
        val h = lock.withLock {
            val now = System.currentTimeMillis() / 1000
            held[url]?.takeIf { now - it.at < keepS && id in it.wanted }
                ?: read(url, wanted().map { it.lowercase() }.toSet() + id, now).also { held[url] = it }
        }
        val dayStart = Math.floorDiv(at, 86_400L) * 86_400L
        return h.byListing[id].orEmpty().filter { it.stop > dayStart && it.start < dayStart + 86_400L }.sortedBy { it.start }
    }

    private suspend fun read(url: String, wanted: Set<String>, now: Long): Held {
        val out = HashMap<String, MutableList<SourceProgramme>>()
        SourceHttp.get(url, timeoutS = 300) { input ->
            Xmltv.read(input, url, {}) { p ->
                val id = p.channelId.lowercase()
                if (id in wanted) out.getOrPut(id) { mutableListOf() } += p
            }
        }
        return Held(now, wanted, out)
    }
}

/**
 * Every guide a playlist can draw on, read at [now], and how well each listing fits each channel.
 * Built by [build]; sent to the account as text and offered to the viewer as choices.
 */
class GuideReport(
    val feeds: List<GuideFeed>,
    val channels: List<Channel>,
    /** Programmes per listing (guide address to lower-case listing id to count) in the next day. */
    private val counts: Map<String, Map<String, Int>>,
) {
    /** A lineup channel as the report sees it. */
    data class Channel(val id: String, val name: String, val group: String, val epgId: String?)

    /** The listings that could serve a channel, best first. */
    fun shortList(channelId: String, name: String): List<GuideListing> {
        val epgId = channels.firstOrNull { it.id == channelId }?.epgId
        return feeds.filter { it.ok }.flatMap { f -> f.listings.map { it to score(epgId, name, it) } }
            .filter { it.second >= FIT }
            .sortedByDescending { it.second }
            .take(8)
            .map { it.first }
    }

    /** The address of the guide a listing comes from. */
    fun guideOf(listing: GuideListing): String = listing.guide

    /**
     * How well [listing] fits a channel, 0 to about 110: its guide id (100), the same name
     * once reduced (80), or shared name words (up to 70); a listing with nothing in the next day
     * loses 50, one with programmes gains 10.
     */
    internal fun score(epgId: String?, name: String, listing: GuideListing): Int {
        val key = Xmltv.key(name)
        val base = when {
            epgId != null && epgId.equals(listing.id, ignoreCase = true) -> 100
            key.isNotEmpty() && (key == Xmltv.key(listing.name.orEmpty()) || key == Xmltv.key(listing.id.substringBeforeLast('.'))) -> 80
            else -> (70 * overlap(words(name), words(listing.name ?: listing.id))).toInt()
        }
        val n = counts[listing.guide]?.get(listing.id.lowercase()) ?: 0
        return base + if (n > 0) 10 else -50
    }

    companion object {
        private const val FIT = 40
        private val TAGS = setOf("hd", "fhd", "uhd", "4k", "sd", "hevc", "tv", "channel")

        private fun words(text: String) = text
            .lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() && it !in TAGS }.toSet()

        private fun overlap(a: Set<String>, b: Set<String>): Double =
            if (a.isEmpty() || b.isEmpty()) 0.0 else a.intersect(b).size.toDouble() / a.union(b).size

        /** Reads the source's own guides and the config's, counting each listing's programmes in the next day. */
        suspend fun build(source: Source, config: SourceConfig, channels: List<Channel>, now: Long, log: (String) -> Unit): GuideReport {
            val own = runCatching { source.guideAddresses() }.getOrElse { if (it is CancellationException) throw it; emptyList() }
            val urls = (own + config.guides + config.guidePicks.values.map { it.guide }).filter { it.isNotBlank() }.distinct()
            val counts = HashMap<String, Map<String, Int>>()
            val feeds = urls.map { url ->
                val mine = url in own
                val label = hostOf(url) + if (mine) " (playlist)" else ""
                try {
                    var listings: List<GuideListing> = emptyList()
                    val n = HashMap<String, Int>()
                    SourceHttp.get(url, timeoutS = 300) { input ->
                        Xmltv.read(input, url, { listings = it }) { p ->
                            if (p.stop > now && p.start < now + 86_400) n.merge(p.channelId.lowercase(), 1, Int::plus)
                        }
                    }
                    counts[url] = n
                    GuideFeed(if (mine) "playlist" else "", url, label, true, listings, null)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    log("guide $label failed: ${e.message}")
                    GuideFeed(if (mine) "playlist" else "", url, label, false, emptyList(), e.message ?: e.javaClass.simpleName)
                }
            }
            return GuideReport(feeds, channels, counts)
        }
    }
}

/** Guide reports kept per playlist and config (the last few). */
class GuideReports(private val keep: Int = 8) {
    private val held = object : LinkedHashMap<String, GuideReport>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, GuideReport>?) = size > keep
    }

    @Synchronized fun get(key: String): GuideReport? = held[key]

    @Synchronized fun put(key: String, report: GuideReport) { held[key] = report }
}
