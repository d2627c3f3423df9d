package tv.lorvizo.account

import java.net.URI
import tv.lorvizo.platform.sha256
import tv.lorvizo.source.SourceConfig

/**
 * A source's stable id: the same provider account gives the same fingerprint whatever its name,
 * backups, format or guides. Synced rows about a source are keyed by it.
 */
object SourceFingerprint {
    /** 16 hex digits; throws IllegalArgumentException for a source without an address. */
    fun of(config: SourceConfig): String {
        val identity = when (config) {
            is SourceConfig.Xtream -> "xtream|${site(config.server)}|${config.username}"
            is SourceConfig.M3u -> "m3u|${site(config.url)}${config.url.substringAfter("://").dropWhile { it != '/' }.ifEmpty { "/" }}"
            is SourceConfig.Stalker -> "stalker|${site(config.portal.url)}|${config.portal.mac.uppercase()}"
        }
        return sha256(identity.encodeToByteArray()).take(8).joinToString("") { "%02x".format(it) }
    }

    /** The host of [url] in lower case, without "www."; the text itself when it has none. */
    fun hostOf(url: String): String {
        val text = url.trim()
        val host = runCatching { URI(if ("://" in text) text else "http://$text").host }.getOrNull()
            ?: text.substringAfter("://").substringAfterLast('@', text.substringAfter("://"))
                .substringBefore('/').substringBefore(':')
        return host.lowercase().removePrefix("www.").ifEmpty { text }
    }

    /** Scheme, host and port of [url], lower case, default ports dropped. */
    private fun site(url: String): String {
        val text = url.trim()
        require(text.isNotEmpty()) { "a source needs an address" }
        val withScheme = if ("://" in text) text else "http://$text"
        val scheme = withScheme.substringBefore("://").lowercase()
        val port = runCatching { URI(withScheme).port }.getOrDefault(-1)
        val keep = port != -1 && !(scheme == "http" && port == 80) && !(scheme == "https" && port == 443)
        return "$scheme://${hostOf(text)}" + if (keep) ":$port" else ""
    }
}
