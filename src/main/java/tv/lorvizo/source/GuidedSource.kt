package tv.lorvizo.source

import kotlinx.coroutines.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * A source whose guide also draws on the XMLTV guides its config names: a channel the source's
 * own guide leaves empty takes the listing with its guide id, or, with guide-by-name on, the one
 * with its name; a channel the viewer picked a listing for takes that listing only. Everything
 * else is the base source's.
 */
class GuidedSource private constructor(
    private val base: Source,
    private val config: SourceConfig,
    private val log: (String) -> Unit,
) : Source by base {
    /** Lineup channel id to the guide address and listing id that serve it, from the last guide read. */
    private val matched = ConcurrentHashMap<String, Pair<String, String>>()
    private val past = PastGuides()

    private suspend fun extraGuides(): List<String> =
        (config.guides + config.guidePicks.values.map { it.guide } +
            (if (config.guideByName) runCatching { base.guideAddresses() }.getOrElse { if (it is CancellationException) throw it; emptyList() } else emptyList()))
            .filter { it.isNotBlank() }.distinct()

    override suspend fun streamGuide(
        channels: List<GuideChannel>,
        from: Long,
        to: Long,
        onBatch: (List<SourceProgramme>) -> Unit,
    ): Int? {
        val guides = extraGuides()
        if (guides.isEmpty()) return base.streamGuide(channels, from, to, onBatch)
        val picks = config.guidePicks
        val covered = ConcurrentHashMap.newKeySet<String>()
        var failure: Exception? = null
        val own = try {
            base.streamGuide(channels, from, to) { batch ->
                val kept = batch.filter { it.channelId !in picks }
                kept.forEach { covered += it.channelId }
                if (kept.isNotEmpty()) onBatch(kept)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log("guide: the playlist's own guide failed (${e.message})")
            failure = e
            null
        }
        var extra = 0
        var read = false
        for (url in guides) {
            try {
                extra += streamFeed(url, from, to, { listings ->
                    matchListings(url, listings, channels, picks, config.guideByName, covered).also { m ->
                        for ((listing, ids) in m) for (id in ids) { covered += id; matched[id] = url to listing }
                    }
                }, onBatch)
                read = true
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                log("guide ${hostOf(url)} failed: ${e.message}")
            }
        }
        if (own == null && !read) failure?.let { throw it }
        return if (own == null && !read) null else (own ?: 0) + extra
    }

    override suspend fun pastGuide(channelId: String, at: Long): List<SourceProgramme> {
        val m = matched[channelId]
        val own = if (channelId in config.guidePicks && m != null) emptyList() else base.pastGuide(channelId, at)
        if (own.isNotEmpty() || m == null) return own
        val (url, listing) = m
        return past.day(url, listing, at) { matched.values.filter { it.first == url }.map { it.second }.toSet() }
            .map { it.copy(channelId = channelId) }
    }

    companion object {
        /** [base] with the guides [config] adds, or [base] itself when it adds none. */
        fun over(base: Source, config: SourceConfig, log: (String) -> Unit): Source =
            if (config.guides.isEmpty() && config.guidePicks.isEmpty() && !config.guideByName) base
            else GuidedSource(base, config, log)
    }
}
