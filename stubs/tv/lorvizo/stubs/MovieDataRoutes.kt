// Part of the account service stand-in (AccountStub routes to it): the movie-database data the
// service passes on to the program (title art and facts, people, popular lists, intro times),
// answered from a small data set of its own in stubs/data/movies that matches the titles of the
// provider stand-in's data, with placeholder images it draws itself. Not the program's code.
package tv.lorvizo.stubs

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The movie-database routes, all GET:
 * - `/tmdb/art?type=movie|tv&title=&year=&tmdbId=&tag=` → the title's art: {tmdbId, title, year,
 *   overview, poster, backdrop, logo, rating, votes, cast: [], related: [], genres: [], studios: []}
 *   (cast, related, genres and studios are left empty here); 404 for a title it doesn't know.
 * - `/tmdb/title?…` (the same parameters) → the same with cast, related titles, genres and studios.
 * - `/tmdb/intro?type=&title=&year=&tmdbId=&season=&episode=` → {startMs, endMs}; 404 when none.
 * - `/tmdb/person/{id}` → {id, name, photo, titles: [{id, mediaType, title, year, poster}]}.
 * - `/tmdb/popular/{movie|tv}` → {titles: [{id, title, rank, mediaType, year, popularity,
 *   voteAverage, voteCount}]}.
 * - `/tmdb/images/{poster|backdrop|logo|photo}/{id}.png` → a placeholder picture ([images]; needs
 *   no sign-in, as image loaders send no token).
 * Image addresses in the answers are absolute, on the host the request came to.
 */
class MovieDataRoutes(dir: File = File("stubs/data/movies")) {
    @Serializable
    data class Data(val titles: List<Title>, val people: List<Person>, val popular: Map<String, List<Int>>)

    @Serializable
    data class Title(
        val tmdbId: Int,
        val type: String,
        val title: String,
        val year: Int? = null,
        val overview: String = "",
        val rating: Double? = null,
        val votes: Int? = null,
        val popularity: Double = 0.0,
        /** "dark" or "light": the colour of the title's logo. */
        val logo: String = "light",
        val genres: List<String> = emptyList(),
        val studios: List<String> = emptyList(),
        val cast: List<Role> = emptyList(),
        val related: List<Int> = emptyList(),
        val intros: List<Intro> = emptyList(),
    )

    @Serializable data class Role(val id: Int, val character: String = "")
    @Serializable data class Person(val id: Int, val name: String)
    @Serializable data class Intro(val season: Int? = null, val episode: Int? = null, val startMs: Long, val endMs: Long)

    private val data = Json { ignoreUnknownKeys = true }.decodeFromString(Data.serializer(), File(dir, "movies.json").readText())

    /** Answers a movie-data request under `/tmdb/…` ([p] = the path's segments); false for any other. */
    fun answer(call: StubCall, p: List<String>): Boolean {
        if (call.method != "GET" || p.firstOrNull() != "tmdb") return false
        val host = "http://" + (call.header("Host") ?: "127.0.0.1")
        when {
            p.size == 2 && (p[1] == "art" || p[1] == "title") ->
                found(call, find(call.query)?.let { art(it, host, full = p[1] == "title") })
            p.size == 2 && p[1] == "intro" -> found(call, intro(call.query))
            p.size == 3 && p[1] == "person" -> found(call, p[2].toIntOrNull()?.let { person(it, host) })
            p.size == 3 && p[1] == "popular" -> found(call, data.popular[p[2]]?.let { popular(it) })
            else -> return images(call, p)
        }
        return true
    }

    /** Draws the placeholder at `/tmdb/images/{kind}/{id}.png`; false for any other path. */
    fun images(call: StubCall, p: List<String>): Boolean {
        if (call.method != "GET" || p.size != 4 || p[0] != "tmdb" || p[1] != "images") return false
        val id = p[3].removeSuffix(".png").toIntOrNull()
        val title = data.titles.firstOrNull { it.tmdbId == id }
        val png = when (p[2]) {
            "poster" -> title?.let { picture(200, 300, tint(it.title), null) }
            "backdrop" -> title?.let { picture(640, 360, tint(it.title).darker(), null) }
            "logo" -> title?.let { picture(400, 100, null, if (it.logo == "dark") Color(0x1E, 0x1E, 0x24) else Color(0xF2, 0xF2, 0xEE)) }
            "photo" -> data.people.firstOrNull { it.id == id }?.let { picture(120, 120, tint(it.name), null) }
            else -> null
        }
        if (png == null) call.send(404, """{"error":"not_found","message":"No such picture."}""")
        else call.send(200, png, "image/png")
        return true
    }

    private fun found(call: StubCall, body: JsonObject?) =
        if (body == null) call.send(404, """{"error":"not_found","message":"The movie database doesn't know this."}""")
        else call.send(200, body.toString())

    private fun plain(s: String) = s.lowercase().replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()

    /** The title a request names: by id when given, else by type, plain title and year (a year apart at most). */
    private fun find(q: Map<String, String>): Title? {
        val type = q["type"] ?: return null
        q["tmdbId"]?.toIntOrNull()?.let { id -> return data.titles.firstOrNull { it.tmdbId == id && it.type == type } }
        val name = plain(q["title"] ?: return null)
        val year = q["year"]?.toIntOrNull()
        return data.titles.firstOrNull { t ->
            t.type == type && plain(t.title) == name && (year == null || t.year == null || kotlin.math.abs(t.year - year) <= 1)
        }
    }

    private fun image(host: String, kind: String, id: Int) = "$host/tmdb/images/$kind/$id.png"

    private fun art(t: Title, host: String, full: Boolean) = buildJsonObject {
        put("tmdbId", t.tmdbId)
        put("title", t.title)
        t.year?.let { put("year", it) }
        put("overview", t.overview)
        put("poster", image(host, "poster", t.tmdbId))
        put("backdrop", image(host, "backdrop", t.tmdbId))
        put("logo", image(host, "logo", t.tmdbId))
        t.rating?.let { put("rating", it) }
        t.votes?.let { put("votes", it) }
        put("cast", JsonArray(if (!full) emptyList() else t.cast.mapNotNull { role ->
            val who = data.people.firstOrNull { it.id == role.id } ?: return@mapNotNull null
            buildJsonObject {
                put("id", who.id); put("name", who.name); put("character", role.character); put("photo", image(host, "photo", who.id))
            }
        }))
        put("related", JsonArray(if (!full) emptyList() else t.related.mapNotNull { id -> data.titles.firstOrNull { it.tmdbId == id }?.let { brief(it, host) } }))
        put("genres", JsonArray(if (full) t.genres.map { kotlinx.serialization.json.JsonPrimitive(it) } else emptyList()))
        put("studios", JsonArray(if (full) t.studios.map { kotlinx.serialization.json.JsonPrimitive(it) } else emptyList()))
    }

    private fun brief(t: Title, host: String) = buildJsonObject {
        put("id", t.tmdbId); put("mediaType", t.type); put("title", t.title)
        t.year?.let { put("year", it) }
        put("poster", image(host, "poster", t.tmdbId))
    }

    private fun intro(q: Map<String, String>): JsonObject? {
        val t = find(q) ?: return null
        val season = q["season"]?.toIntOrNull()
        val episode = q["episode"]?.toIntOrNull()
        val i = t.intros.firstOrNull { it.season == season && it.episode == episode } ?: return null
        return buildJsonObject { put("startMs", i.startMs); put("endMs", i.endMs) }
    }

    private fun person(id: Int, host: String): JsonObject? {
        val who = data.people.firstOrNull { it.id == id } ?: return null
        return buildJsonObject {
            put("id", who.id); put("name", who.name); put("photo", image(host, "photo", who.id))
            put("titles", JsonArray(data.titles.filter { t -> t.cast.any { it.id == id } }
                .sortedByDescending { it.popularity }.map { brief(it, host) }))
        }
    }

    private fun popular(ids: List<Int>) = buildJsonObject {
        put("titles", JsonArray(ids.mapNotNull { id -> data.titles.firstOrNull { it.tmdbId == id } }.mapIndexed { i, t ->
            buildJsonObject {
                put("id", t.tmdbId); put("title", t.title); put("rank", i + 1); put("mediaType", t.type)
                t.year?.let { put("year", it) }
                put("popularity", t.popularity)
                t.rating?.let { put("voteAverage", it) }
                t.votes?.let { put("voteCount", it) }
            }
        }))
    }

    private fun tint(name: String): Color = Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.45f, 0.6f)

    /** A [w]×[h] PNG: filled with [fill], or transparent with a wordmark-like band of [ink]. */
    private fun picture(w: Int, h: Int, fill: Color?, ink: Color?): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        if (fill != null) {
            g.color = fill; g.fillRect(0, 0, w, h)
            g.color = fill.brighter(); g.fillOval(w / 4, h / 4, w / 2, h / 2)
        }
        if (ink != null) {
            g.color = ink
            for (i in 0 until 5) g.fillRoundRect(8 + i * (w - 16) / 5, h / 4, (w - 16) / 5 - 10, h / 2, 12, 12)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
