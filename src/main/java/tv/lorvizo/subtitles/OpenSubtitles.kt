package tv.lorvizo.subtitles

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.lorvizo.platform.ioDispatcher
import tv.lorvizo.ratings.TitleMatch

/** What to find subtitles for: a movie by [title] and [year], or an episode of a series. */
data class SubtitleQuery(val title: String, val year: Int?, val season: Int?, val episode: Int?)

/** One subtitle file found: its [language] code ("en"), the [release] it was timed for, and its file. */
data class SubtitleResult(val fileId: Int, val language: String, val release: String, val fileName: String? = null)

/**
 * The OpenSubtitles REST API: search, then download the chosen file. Every request carries the
 * account's [apiKey] and a [userAgent] the service knows the program by; [base] is the API's
 * address and can point elsewhere.
 */
class OpenSubtitles(
    private val apiKey: String,
    private val base: String = DEFAULT_BASE,
    private val userAgent: String,
) {
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    /** Subtitles for [query] in [languages] (codes such as "en"; none = any), best first. */
    suspend fun search(query: SubtitleQuery, languages: List<String>): List<SubtitleResult> {
        val title = cleanTitle(query.title)
        val params = sortedMapOf<String, String>()
        params["query"] = title.lowercase()
        (query.year ?: TitleMatch.yearIn(query.title))?.takeIf { query.season == null }?.let { params["year"] = "$it" }
        query.season?.let { params["season_number"] = "$it" }
        query.episode?.let { params["episode_number"] = "$it" }
        params["type"] = if (query.season != null || query.episode != null) "episode" else "movie"
        languages.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.sorted().distinct()
            .takeIf { it.isNotEmpty() }?.let { params["languages"] = it.joinToString(",") }
        // The service wants its parameters sorted and in lower case.
        val q = params.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val answer = call(request("/subtitles?$q").GET())
        val data = answer["data"]?.jsonArray ?: return emptyList()
        return data.mapNotNull { entry ->
            val a = entry.jsonObject["attributes"]?.jsonObject ?: return@mapNotNull null
            val file = a["files"]?.jsonArray?.firstOrNull()?.jsonObject ?: return@mapNotNull null
            SubtitleResult(
                fileId = file["file_id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null,
                language = a.text("language") ?: return@mapNotNull null,
                release = a.text("release")?.takeIf { it.isNotBlank() } ?: file.text("file_name") ?: title,
                fileName = file.text("file_name"),
            )
        }.distinctBy { it.fileId }
    }

    /** Downloads [result] into [dir]; returns the file written. */
    suspend fun download(result: SubtitleResult, dir: File): File {
        val body = buildJsonObject { put("file_id", result.fileId) }.toString()
        val answer = call(request("/download").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)))
        val link = answer.text("link") ?: throw IOException(answer.text("message") ?: "OpenSubtitles gave no link for this file")
        val name = (answer.text("file_name") ?: result.fileName ?: "${result.fileId}.srt")
            .replace(Regex("""[^\w.\- ]+"""), "_").take(120)
        return withContext(ioDispatcher) {
            val response = http.send(
                HttpRequest.newBuilder(URI(link)).timeout(Duration.ofSeconds(30)).header("User-Agent", userAgent).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray(),
            )
            if (response.statusCode() !in 200..299) throw IOException("The subtitle file couldn't be downloaded (${response.statusCode()})")
            dir.mkdirs()
            File(dir, "${result.fileId}-$name").also { it.writeBytes(response.body()) }
        }
    }

    private fun request(path: String): HttpRequest.Builder =
        HttpRequest.newBuilder(URI(base.trimEnd('/') + path))
            .timeout(Duration.ofSeconds(20))
            .header("Api-Key", apiKey)
            .header("User-Agent", userAgent)
            .header("Accept", "application/json")

    /** Sends the request; a refusal becomes an [IOException] with the service's own words. */
    private suspend fun call(builder: HttpRequest.Builder): JsonObject = withContext(ioDispatcher) {
        val response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        val answer = runCatching { json.parseToJsonElement(response.body()).jsonObject }.getOrNull()
        if (response.statusCode() in 200..299 && answer != null) return@withContext answer
        val said = answer?.text("message") ?: answer?.get("errors")?.let { runCatching { it.jsonArray.joinToString(" ") { e -> e.jsonPrimitive.content } }.getOrNull() }
        throw IOException(
            when (response.statusCode()) {
                401, 403 -> said ?: "OpenSubtitles didn't accept the key"
                406, 429 -> said ?: "OpenSubtitles has had enough downloads for today"
                else -> said ?: "OpenSubtitles answered ${response.statusCode()}"
            },
        )
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonElement)?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }

    companion object {
        const val DEFAULT_BASE = "https://api.opensubtitles.com/api/v1"

        /** The user agent the service knows this program's [release] by. */
        fun userAgentFor(release: String): String = "Lorvizo v$release"

        /** A title as the service can find it: without what the provider added to it. */
        fun cleanTitle(title: String): String = TitleMatch.stripDecoration(title).ifBlank { title.trim() }
    }
}
