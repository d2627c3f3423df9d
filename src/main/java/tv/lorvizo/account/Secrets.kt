package tv.lorvizo.account

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.platform.sha256

/** Crash reports, sent to the account as they are built here. */
object Crashes {
    /** A crash this app survived long enough to note; [message] "low memory" marks running out of memory. */
    data class Crash(
        val message: String,
        val stack: String = "",
        val thread: String? = null,
        val at: Long = nowMillis(),
    )

    /** The report body for [crash], with [events] from the log and the [device] facts, all scrubbed. */
    fun report(crash: Crash, events: List<String>, appVersion: String, device: JsonObject): JsonObject = buildJsonObject {
        put("at", crash.at)
        put("kind", "crash")
        put("summary", crash.message.scrubForReport())
        put("stack", crash.stack.scrubForReport())
        crash.thread?.let { put("thread", it) }
        put("appVersion", appVersion)
        put("device", device)
        put("events", JsonArray(events.map { JsonPrimitive(it.scrubForReport()) }))
    }
}

/**
 * This text without what must not leave the device: addresses keep their scheme, path and harmless
 * parameters, but their user, password, secret parameters and Xtream credentials go, and their host
 * becomes a short digest (the same host gives the same digest); `name=value` secrets, bearer tokens,
 * MAC and e-mail addresses and IP addresses go too.
 */
fun String.scrubForReport(): String {
    var s = URL.replace(this) { cleanUrl(it.value, hideHost = true) }
    s = BEARER.replace(s, "Bearer ***")
    s = PAIR.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}***" }
    s = MAC.replace(s, "**:**:**:**:**:**")
    s = EMAIL.replace(s, "***@***")
    s = IPV4.replace(s, "*.*.*.*")
    return s
}

/** A play address or image URL without its user, password, tokens or Xtream credentials. */
fun String.withoutSecrets(): String = URL.replace(this) { cleanUrl(it.value, hideHost = false) }

private val URL = Regex("""\b[a-zA-Z][a-zA-Z0-9+.-]*://[^\s"'<>]+""")
private val BEARER = Regex("""(?i)\bbearer\s+[^\s"',;]+""")
private val SECRET_NAMES = """password|passwd|pass|pwd|token|play_token|auth|authorization|api[_-]?key|apikey|key|secret|sig|signature|username|user|login|mac|sn|serial|device_?id|email"""
private val PAIR = Regex("""(?i)\b($SECRET_NAMES)(\s*[=:]\s*"?)(?!\*\*\*)[^\s&"',;}]+""")
private val MAC = Regex("""\b(?:[0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}\b""")
private val EMAIL = Regex("""[\w.+-]+@[\w-]+(?:\.[\w-]+)+""")
private val IPV4 = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
private val XTREAM_PATH = Regex("""^/(?:(live|movie|series|timeshift)/[^/]+/[^/]+/|[^/]+/[^/]+/(?=\d+(?:\.(?:ts|m3u8))?$))""")
private val SECRET_PARAM = Regex("""(?i)^(?:$SECRET_NAMES)$""")

private fun cleanUrl(url: String, hideHost: Boolean): String {
    val schemeEnd = url.indexOf("://") + 3
    val scheme = url.substring(0, schemeEnd)
    val rest = url.substring(schemeEnd)
    val authorityEnd = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }.let { if (it < 0) rest.length else it }
    var authority = rest.substring(0, authorityEnd).substringAfterLast('@')
    val tail = rest.substring(authorityEnd)
    if (hideHost) {
        val port = authority.substringAfter(':', "").let { if (it.isEmpty()) "" else ":$it" }
        authority = "host-" + sha256(authority.substringBefore(':').lowercase().encodeToByteArray())
            .take(3).joinToString("") { "%02x".format(it) } + port
    }
    val fragment = tail.substringAfter('#', "").let { if (it.isEmpty()) "" else "#$it" }
    val beforeFragment = tail.substringBefore('#')
    val path = XTREAM_PATH.replace(beforeFragment.substringBefore('?')) { m -> m.groupValues[1].let { k -> if (k.isEmpty()) "/" else "/$k/" } }
    val query = beforeFragment.substringAfter('?', "")
    val kept = query.split('&').filter { it.isNotEmpty() && !SECRET_PARAM.matches(it.substringBefore('=')) }
    return scheme + authority + path + (if (kept.isEmpty()) "" else "?" + kept.joinToString("&")) + fragment
}
