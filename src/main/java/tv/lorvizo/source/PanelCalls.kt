package tv.lorvizo.source

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The HTTP and JSON pieces the panel clients (Xtream Codes and Stalker portals) share. Panels are
 * loose about types: numbers come as strings or numbers, lists as arrays or keyed objects, and
 * "missing" as null, "" or "null"; the readers here accept all of those.
 */
internal object PanelCalls {
    val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** `a=1&b=2`, each value encoded. */
    fun query(params: List<Pair<String, String>>): String =
        params.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }

    private fun request(url: String, headers: Map<String, String>, timeoutS: Long): HttpRequest =
        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(timeoutS)).GET().apply {
            headers.forEach { (k, v) -> header(k, v) }
        }.build()

    /** GETs [url]; the status and the body as text (gunzipped when it comes gzipped). */
    suspend fun get(url: String, headers: Map<String, String> = emptyMap(), timeoutS: Long = 30): Pair<Int, String> {
        val response = http.sendAsync(request(url, headers, timeoutS), HttpResponse.BodyHandlers.ofInputStream()).await()
        return response.statusCode() to unzipped(response.body()).use { it.readBytes().decodeToString() }
    }

    /** GETs [url] as a stream for long answers; a status other than 200 throws. */
    suspend fun open(url: String, what: String, timeoutS: Long = 120): InputStream {
        val response = http.sendAsync(request(url, emptyMap(), timeoutS), HttpResponse.BodyHandlers.ofInputStream()).await()
        if (response.statusCode() != 200) {
            response.body().close()
            throw IOException("$what answered HTTP ${response.statusCode()}")
        }
        return unzipped(response.body())
    }

    /** The stream itself, or its gunzipped content when it starts with the gzip magic. */
    fun unzipped(raw: InputStream): InputStream {
        val input = BufferedInputStream(raw)
        input.mark(2)
        val gz = input.read() == 0x1f && input.read() == 0x8b
        input.reset()
        return if (gz) GZIPInputStream(input) else input
    }

    /** Parses [text] as JSON; [what] names the call in the error when it is not JSON. */
    fun parse(text: String, what: String): JsonElement =
        runCatching { json.parseToJsonElement(text) }.getOrElse { throw IOException("$what did not answer with JSON") }

    /** The text of a primitive field, or null when missing, empty or "null". */
    fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.content?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    fun JsonObject.long(key: String): Long? = str(key)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }

    fun JsonObject.int(key: String): Int? = long(key)?.toInt()

    /** "1", "true" and 1 are true. */
    fun JsonObject.flag(key: String): Boolean = str(key).let { it == "1" || it.equals("true", ignoreCase = true) }

    fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

    /** The objects of an array, or the values of an object used as a list. */
    fun JsonElement?.objects(): List<JsonObject> = when (this) {
        is JsonArray -> filterIsInstance<JsonObject>()
        is JsonObject -> values.filterIsInstance<JsonObject>()
        else -> emptyList()
    }
}
