package tv.lorvizo.source

import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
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
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** `a=1&b=2`, each value encoded. */
    fun query(params: List<Pair<String, String>>): String =
        params.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }

    /** GETs [url]; the status and the body as text (gunzipped when it comes gzipped). */
    suspend fun get(url: String, headers: Map<String, String> = emptyMap(), timeoutS: Long = 60): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(timeoutS)).GET()
            .apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).await()
        return response.statusCode() to SourceHttp.unzipped(ByteArrayInputStream(response.body())).use { it.readBytes().decodeToString() }
    }

    /** Parses [text] as JSON; [what] names the call in the error when it is not JSON. */
    fun parse(text: String, what: String): JsonElement =
        runCatching { json.parseToJsonElement(text) }.getOrElse { throw SourceFormatException("$what did not answer with JSON") }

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
