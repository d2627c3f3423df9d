package tv.lorvizo.source

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tv.lorvizo.portal.PortalConfig

/**
 * How to reach one playlist: an M3U address, an Xtream panel with its account, or a middleware
 * portal. Every kind can list backup addresses, fix the stream format ("auto", "ts" or "m3u8"),
 * name extra XMLTV guides, match guides by channel name, and keep the viewer's guide pick per
 * channel. Its JSON form ([encode]/[decode]) is what the account and the device store keep.
 */
@Serializable
sealed class SourceConfig {
    /** The primary address. */
    abstract val url: String
    abstract val backups: List<String>
    abstract val streamFormat: String
    /** Extra XMLTV guide addresses (plain or gzipped). */
    abstract val guides: List<String>
    abstract val guideByName: Boolean
    /** Channel id to the guide listing the viewer chose for it. */
    abstract val guidePicks: Map<String, GuidePick>

    /** Every address, the primary first. */
    val addresses: List<String> get() = (listOf(url) + backups).filter { it.isNotBlank() }.distinct()

    val kindLabel: String get() = when (this) {
        is M3u -> "M3U"
        is Xtream -> "Xtream"
        is Stalker -> "portal"
    }

    @Serializable
    @SerialName("m3u")
    data class M3u(
        override val url: String,
        override val backups: List<String> = emptyList(),
        override val streamFormat: String = "auto",
        override val guides: List<String> = emptyList(),
        override val guideByName: Boolean = false,
        override val guidePicks: Map<String, GuidePick> = emptyMap(),
    ) : SourceConfig()

    @Serializable
    @SerialName("xtream")
    data class Xtream(
        val server: String,
        val username: String,
        val password: String,
        override val backups: List<String> = emptyList(),
        override val streamFormat: String = "auto",
        override val guides: List<String> = emptyList(),
        override val guideByName: Boolean = false,
        override val guidePicks: Map<String, GuidePick> = emptyMap(),
    ) : SourceConfig() {
        override val url: String get() = server
    }

    @Serializable
    @SerialName("stalker")
    data class Stalker(
        val portal: PortalConfig,
        override val backups: List<String> = emptyList(),
        override val streamFormat: String = "auto",
        override val guides: List<String> = emptyList(),
        override val guideByName: Boolean = false,
        override val guidePicks: Map<String, GuidePick> = emptyMap(),
    ) : SourceConfig() {
        override val url: String get() = portal.url
    }

    /** A copy with the pick for [channelId] set, or cleared when [pick] is null. */
    fun withGuidePick(channelId: String, pick: GuidePick?): SourceConfig {
        val picks = if (pick == null) guidePicks - channelId else guidePicks + (channelId to pick)
        return when (this) {
            is M3u -> copy(guidePicks = picks)
            is Xtream -> copy(guidePicks = picks)
            is Stalker -> copy(guidePicks = picks)
        }
    }

    fun withStreamFormat(format: String): SourceConfig = when (this) {
        is M3u -> copy(streamFormat = format)
        is Xtream -> copy(streamFormat = format)
        is Stalker -> copy(streamFormat = format)
    }

    fun withGuideByName(on: Boolean): SourceConfig = when (this) {
        is M3u -> copy(guideByName = on)
        is Xtream -> copy(guideByName = on)
        is Stalker -> copy(guideByName = on)
    }

    /** A copy whose primary address is [address], the others kept as backups. */
    fun atAddress(address: String): SourceConfig {
        val rest = addresses - address
        return when (this) {
            is M3u -> copy(url = address, backups = rest)
            is Xtream -> copy(server = address, backups = rest)
            is Stalker -> copy(portal = portal.copy(url = address), backups = rest)
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun encode(config: SourceConfig): String = json.encodeToString(serializer(), config)

        /** Throws when [text] is not a config. */
        fun decode(text: String): SourceConfig = json.decodeFromString(serializer(), text)
    }
}
