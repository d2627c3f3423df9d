package tv.lorvizo.source

import kotlinx.serialization.Serializable

/**
 * One channel of a lineup. [stream] is the source's own reference for its live link (a URL for
 * M3U, a stream id for Xtream, a command for a portal), handed back to [Source.resolveStream] and
 * [Source.resolveArchive]. [number] 0 means the source gave none. [archiveHours] > 0 means the
 * channel has catch-up that far back. [censored] is the source's own adult flag; [adult] is the
 * viewer's mark.
 */
@Serializable
data class SourceChannel(
    val id: String,
    val name: String,
    val number: Int = 0,
    val groupId: String = "",
    val epgId: String? = null,
    val logo: String? = null,
    val archiveHours: Int = 0,
    val stream: String = "",
    val censored: Boolean = false,
    val adult: Boolean = false,
)

/** A group of channels as the source names it; [adult] starts as the source's own adult flag. */
@Serializable
data class SourceGroup(
    val id: String,
    val title: String,
    val adult: Boolean = false,
)

/** What a source offers for live TV, with the account facts a provider reports (when it does). */
data class SourceLineup(
    val channels: List<SourceChannel>,
    val groups: List<SourceGroup>,
    val accountInfo: String? = null,
    val expires: String? = null,
    val maxConnections: Int? = null,
)

/** One programme of a guide; [start] and [stop] are epoch seconds, [stop] exclusive. */
@Serializable
data class SourceProgramme(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String? = null,
    val category: String? = null,
)

/** A channel as the guide is asked for it: its lineup id, its guide id and its name. */
data class GuideChannel(
    val id: String,
    val epgId: String?,
    val name: String,
)

/**
 * What a player opens: the [url] with the [headers] the server wants. [startsAt]/[endsAt] are the
 * epoch seconds the link covers when it says so (catch-up); [waitedMs] is how long the request
 * queued for a connection.
 */
data class StreamRequest(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val startsAt: Long? = null,
    val endsAt: Long? = null,
    val waitedMs: Long = 0,
)
