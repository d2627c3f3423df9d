// Stand-in for the OpenSubtitles REST API (search and download), for tests and local runs.
// Not the program's code: it searches its own few .srt files in stubs/data/subtitles by title,
// year, season, episode and language, checks the Api-Key and User-Agent headers, and serves the
// files through download links of its own. Start: SubtitlesStub(key = "...", port = 0); the
// program reaches it at `base` (AppState.subtitlesBase); the account hands out its key.
package tv.lorvizo.stubs

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class SubtitlesStub(
    private val key: String = STAND_IN_KEY,
    port: Int = 0,
    private val dir: File = File("stubs/data/subtitles"),
) {
    @Serializable
    data class Entry(
        val fileId: Int,
        val title: String,
        val year: Int? = null,
        val season: Int? = null,
        val episode: Int? = null,
        val language: String,
        val release: String,
        val file: String,
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val entries: List<Entry> = json.decodeFromString(ListSerializer(Entry.serializer()), File(dir, "subtitles.json").readText())
    private val downloads = AtomicInteger()

    val server = StubServer(port, ::handle)
    /** The API's address, to give the client as its base. */
    val base: String get() = "${server.base}/api/v1"

    private fun handle(call: StubCall) {
        when {
            call.path.startsWith("/files/") && call.method == "GET" -> file(call)
            !call.path.startsWith("/api/v1/") -> return
            call.header("Api-Key") != key -> call.send(401, """{"message":"You cannot consume this service"}""")
            call.header("User-Agent").isNullOrBlank() -> call.send(403, """{"message":"A User-Agent is required"}""")
            call.path == "/api/v1/subtitles" && call.method == "GET" -> search(call)
            call.path == "/api/v1/download" && call.method == "POST" -> download(call)
        }
    }

    private fun plain(s: String) = s.lowercase().replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()

    private fun search(call: StubCall) {
        val q = call.query
        val query = q["query"]?.let(::plain).orEmpty()
        val languages = q["languages"]?.split(',')?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }.orEmpty()
        // Only the title query matches here, and a search without one finds nothing; other search
        // parameters that the OpenSubtitles API takes, such as imdb_id or tmdb_id, are ignored.
        val found = entries.filter { e ->
            query.isNotEmpty() && plain(e.title).contains(query) &&
                (q["year"]?.toIntOrNull()?.let { it == e.year } ?: true) &&
                (q["season_number"]?.toIntOrNull()?.let { it == e.season } ?: true) &&
                (q["episode_number"]?.toIntOrNull()?.let { it == e.episode } ?: true) &&
                (q["type"] != "movie" || e.season == null) &&
                (q["type"] != "episode" || e.season != null) &&
                (languages.isEmpty() || e.language in languages)
        }
        val body = buildJsonObject {
            put("total_count", found.size)
            // Always one page, however many entries match, unlike the real API, which splits its
            // results into pages.
            put("total_pages", 1)
            put("page", 1)
            putJsonArray("data") {
                for (e in found) add(buildJsonObject {
                    put("id", "${e.fileId}")
                    put("type", "subtitle")
                    putJsonObject("attributes") {
                        put("language", e.language)
                        put("release", e.release)
                        putJsonObject("feature_details") {
                            put("title", e.title)
                            e.year?.let { put("year", it) }
                            e.season?.let { put("season_number", it) }
                            e.episode?.let { put("episode_number", it) }
                        }
                        putJsonArray("files") { add(buildJsonObject { put("file_id", e.fileId); put("file_name", e.file) }) }
                    }
                })
            }
        }
        call.send(200, body.toString())
    }

    private fun download(call: StubCall) {
        val id = runCatching { json.parseToJsonElement(call.body).jsonObject["file_id"]!!.jsonPrimitive.int }.getOrNull()
        val e = entries.firstOrNull { it.fileId == id } ?: return call.send(404, """{"message":"No such file"}""")
        val n = downloads.incrementAndGet()
        call.send(200, buildJsonObject {
            put("link", "${server.base}/files/${e.fileId}/${e.file}")
            put("file_name", e.file)
            put("requests", n)
            // The quota here counts every download since start, down from 100, across all keys,
            // and never resets; the real API's remaining count depends on the user's account and
            // resets daily.
            put("remaining", (100 - n).coerceAtLeast(0))
        }.toString())
    }

    private fun file(call: StubCall) {
        val id = call.path.removePrefix("/files/").substringBefore('/').toIntOrNull()
        val e = entries.firstOrNull { it.fileId == id } ?: return
        call.send(200, File(dir, e.file).readBytes(), "application/x-subrip")
    }

    fun stop() = server.stop()

    companion object {
        /** The key the stand-in takes unless told another: the one to hand out as the account's. */
        const val STAND_IN_KEY = "stand-in-subtitles-key"
    }
}
