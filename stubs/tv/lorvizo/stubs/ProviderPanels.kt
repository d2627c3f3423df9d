// Part of the playlist provider stand-in (ProviderStub): the same provider seen as an Xtream Codes
// panel and as a Stalker middleware portal, answering from the same data set (ProviderData).
package tv.lorvizo.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The portal's sessions: handshake tokens (to the MAC they were given to) and play-link tokens. */
class PortalSessions {
    internal val tokens = ConcurrentHashMap<String, String>()
    internal val links = ConcurrentHashMap<String, String>()
    /** How many handshakes the portal answered. */
    val handshakes = AtomicInteger()
}

/**
 * Answers the panel and portal calls: `/player_api.php` (the account with no action, else its
 * actions), `/xmltv.php`, the panel's stream paths `/live|movie|series/<user>/<pass>/<id>.<ext>` and
 * `/timeshift/<user>/<pass>/<minutes>/<yyyy-MM-dd:HH-mm>/<id>.ts`; the portal's `/portal.php` (or `/stalker_portal/server/load.php`) and the
 * play links it makes, `/play/<token>.<ext>`. False when the path is none of these.
 */
internal fun ProviderStub.panelRoutes(call: StubCall): Boolean {
    val parts = call.path.split('/').drop(1)
    when {
        call.path == "/player_api.php" -> playerApi(call)
        call.path == "/xmltv.php" ->
            if (signedIn(call)) call.send(200, guide("main"), "application/xml") else call.send(401, """{"error":"auth"}""")
        parts.size == 4 && parts[0] in setOf("live", "movie", "series") -> panelStream(call, parts)
        parts.size == 6 && parts[0] == "timeshift" -> timeshift(call, parts)
        call.path == "/portal.php" || call.path == "/stalker_portal/server/load.php" -> portalCall(call)
        parts.size == 2 && parts[0] == "play" -> {
            val file = parts[1]
            // A channel's link is live; a film's, an episode's or a recording's is not.
            portal.links.remove(file.substringBefore('.'))?.let { sendStream(call, file, live = data.channel(it) != null) }
                ?: call.send(403, """{"error":"link"}""")
        }
        else -> return false
    }
    return true
}

private fun ProviderStub.signedIn(call: StubCall, user: String? = call.query["username"], pass: String? = call.query["password"]) =
    user == data.account.username && pass == data.account.password

private fun JsonObject.send(call: StubCall) = call.send(200, toString())
private fun JsonArray.send(call: StubCall) = call.send(200, toString())

private fun b64(s: String?) = s?.let { Base64.getEncoder().encodeToString(it.encodeToByteArray()) }

// ---- Xtream Codes panel

private fun ProviderStub.playerApi(call: StubCall) {
    if (!signedIn(call)) return buildJsonObject { put("user_info", buildJsonObject { put("auth", 0) }) }.send(call)
    val a = data.account
    val category = call.query["category_id"]
    when (call.query["action"]) {
        null, "" -> buildJsonObject {
            put("user_info", buildJsonObject {
                put("username", a.username); put("password", a.password); put("auth", 1); put("status", a.status)
                put("exp_date", LocalDate.parse(a.expires).atStartOfDay(ZoneOffset.UTC).toEpochSecond().toString())
                // is_trial and active_cons are always "0" in this stub, whereas an Xtream Codes
                // panel reports the account's trial flag and how many connections it is currently
                // serving.
                put("is_trial", "0"); put("active_cons", "0"); put("max_connections", a.maxConnections.toString())
            })
            put("server_info", buildJsonObject {
                put("url", "127.0.0.1"); put("port", server.port.toString()); put("timezone", "UTC")
                put("timestamp_now", now())
            })
        }.send(call)
        "get_live_categories" -> categories(data.groups.map { ProviderData.Category(it.id, it.title, it.adult) }).send(call)
        "get_vod_categories" -> categories(data.movieCategories).send(call)
        "get_series_categories" -> categories(data.seriesCategories).send(call)
        "get_live_streams" -> buildJsonArray {
            for (c in data.channels.filter { category == null || it.group == category }) add(buildJsonObject {
                put("num", c.number); put("name", c.name); put("stream_type", "live"); put("stream_id", c.id.toInt())
                put("stream_icon", art("channel-${c.id}")); put("epg_channel_id", c.epgId); put("category_id", c.group)
                put("tv_archive", if (c.catchupDays > 0) 1 else 0); put("tv_archive_duration", c.catchupDays.toString())
                put("is_adult", if (c.adult) "1" else "0")
            })
        }.send(call)
        "get_vod_streams" -> buildJsonArray {
            for (m in data.movies.filter { category == null || it.category == category }) add(buildJsonObject {
                put("num", data.movies.indexOf(m) + 1); put("name", m.title); put("stream_type", "movie")
                put("stream_id", m.id.toInt()); put("stream_icon", art("movie-${m.id}")); put("rating", m.rating)
                put("added", m.added.toString()); put("category_id", m.category); put("container_extension", "mp4")
                put("year", m.year?.toString())
            })
        }.send(call)
        "get_vod_info" -> {
            val m = data.movies.firstOrNull { it.id == call.query["vod_id"] }
                ?: return buildJsonObject { put("info", JsonArray(emptyList())); put("movie_data", JsonArray(emptyList())) }.send(call)
            buildJsonObject {
                put("info", buildJsonObject {
                    put("plot", m.plot); put("cast", m.cast); put("director", m.director); put("genre", m.genre)
                    put("releasedate", m.year?.let { "$it-01-01" }); put("rating", m.rating)
                    put("duration_secs", (m.minutes ?: 0) * 60)
                    put("duration", m.minutes?.let { "%02d:%02d:00".format(it / 60, it % 60) })
                    put("movie_image", art("movie-${m.id}"))
                })
                put("movie_data", buildJsonObject {
                    put("stream_id", m.id.toInt()); put("name", m.title); put("category_id", m.category); put("container_extension", "mp4")
                })
            }.send(call)
        }
        "get_series" -> buildJsonArray {
            for (s in data.series.filter { category == null || it.category == category }) add(buildJsonObject {
                put("num", data.series.indexOf(s) + 1); put("name", s.title); put("series_id", s.id.toInt())
                put("cover", art("series-${s.id}")); put("plot", s.plot); put("genre", s.genre)
                put("releaseDate", s.year?.let { "$it-01-01" }); put("rating", s.rating); put("category_id", s.category)
                put("backdrop_path", JsonArray(emptyList()))
            })
        }.send(call)
        "get_series_info" -> {
            val s = data.series.firstOrNull { it.id == call.query["series_id"] }
                ?: return buildJsonObject { put("seasons", JsonArray(emptyList())); put("episodes", JsonArray(emptyList())) }.send(call)
            buildJsonObject {
                put("seasons", buildJsonArray {
                    for (season in s.seasons) add(buildJsonObject {
                        put("season_number", season.number); put("name", "Season ${season.number}"); put("episode_count", season.episodes.size)
                    })
                })
                put("info", buildJsonObject {
                    put("name", s.title); put("plot", s.plot); put("genre", s.genre); put("rating", s.rating)
                    put("releaseDate", s.year?.let { "$it-01-01" }); put("cover", art("series-${s.id}"))
                })
                put("episodes", buildJsonObject {
                    for (season in s.seasons) put(season.number.toString(), buildJsonArray {
                        for (e in season.episodes) add(buildJsonObject {
                            put("id", e.id); put("episode_num", e.number); put("title", e.title); put("season", season.number)
                            put("container_extension", "mp4")
                            put("info", buildJsonObject { put("duration_secs", (e.minutes ?: 0) * 60) })
                        })
                    })
                })
            }.send(call)
        }
        "get_simple_data_table" -> {
            val c = data.channel(call.query["stream_id"].orEmpty())
            val now = now()
            val from = now - maxOf(1, c?.catchupDays ?: 0) * 86_400L
            buildJsonObject {
                put("epg_listings", buildJsonArray {
                    if (c != null) for (p in data.programmes(c.schedule, from, now + 86_400L)) add(buildJsonObject {
                        put("id", "${c.id}-${p.start}"); put("epg_id", c.epgId); put("channel_id", c.epgId)
                        put("title", b64(p.slot.title)); put("description", b64(p.slot.description.orEmpty()))
                        put("start", PANEL_TIME.format(Instant.ofEpochSecond(p.start))); put("end", PANEL_TIME.format(Instant.ofEpochSecond(p.stop)))
                        put("start_timestamp", p.start.toString()); put("stop_timestamp", p.stop.toString())
                        put("has_archive", if (inArchive(c, p.start)) 1 else 0); put("now_playing", if (now in p.start until p.stop) 1 else 0)
                    })
                })
            }.send(call)
        }
        else -> call.send(400, """{"error":"action"}""")
    }
}

private val PANEL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
private val TIMESHIFT = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")

private fun categories(list: List<ProviderData.Category>) = buildJsonArray {
    for (c in list) add(buildJsonObject { put("category_id", c.id); put("category_name", c.title); put("parent_id", 0) })
}

/** `/live|movie|series/<user>/<pass>/<id>.<ext>`. */
private fun ProviderStub.panelStream(call: StubCall, parts: List<String>) {
    if (!signedIn(call, parts[1], parts[2])) return call.send(401, """{"error":"auth"}""")
    val file = parts[3]
    val id = file.substringBefore('.')
    val known = when (parts[0]) {
        "live" -> data.channel(id) != null
        "movie" -> data.movies.any { it.id == id }
        else -> data.episodes().any { it.third.id == id }
    }
    if (known) sendStream(call, file, live = parts[0] == "live") else call.send(404, """{"error":"stream"}""")
}

/** `/timeshift/<user>/<pass>/<minutes>/<yyyy-MM-dd:HH-mm>/<id>.ts`, the start in the panel's time zone (UTC). */
private fun ProviderStub.timeshift(call: StubCall, parts: List<String>) {
    if (!signedIn(call, parts[1], parts[2])) return call.send(401, """{"error":"auth"}""")
    val minutes = parts[3].toIntOrNull()
    val start = runCatching { LocalDateTime.parse(parts[4], TIMESHIFT).toEpochSecond(ZoneOffset.UTC) }.getOrNull()
    val c = data.channel(parts[5].substringBefore('.'))
    if (c == null || minutes == null || minutes <= 0 || start == null || !inArchive(c, start)) return call.send(404, """{"error":"archive"}""")
    sendStream(call, parts[5], live = false)
}

// ---- Stalker portal

/** `/portal.php?type=…&action=…`, the device known by its `mac` cookie and its token. */
private fun ProviderStub.portalCall(call: StubCall) {
    val cookies = call.header("Cookie").orEmpty().split(';').map { it.trim() }.filter { '=' in it }
        .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    val mac = cookies["mac"]?.uppercase() ?: return call.send(400, """{"error":"mac"}""")
    val registered = mac == data.account.mac.uppercase()
    val type = call.query["type"]
    val action = call.query["action"]
    if (type == "stb" && action == "handshake") {
        portal.handshakes.incrementAndGet()
        val token = UUID.randomUUID().toString().replace("-", "").uppercase()
        portal.tokens[token] = mac
        return js(call, buildJsonObject { put("token", token) })
    }
    val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
    // A token the portal did not give to this device, or any call but the profile from a device it
    // does not know, is refused.
    if (token == null || portal.tokens[token] != mac || (!registered && !(type == "stb" && action == "get_profile"))) {
        return call.send(200, "Authorization failed.", "text/plain")
    }
    val zone = runCatching { ZoneId.of(cookies["timezone"]) }.getOrDefault(ZoneOffset.UTC)
    val q = call.query
    when ("$type/$action") {
        "stb/get_profile" -> js(call, if (!registered) buildJsonObject {
            put("id", JsonNull); put("status", 1); put("msg", "This device is not registered")
        } else buildJsonObject {
            put("id", "1"); put("name", data.account.username); put("status", 0); put("blocked", "0")
            put("expire_billing_date", "${data.account.expires} 00:00:00")
        })
        "itv/get_genres" -> js(call, buildJsonArray {
            add(buildJsonObject { put("id", "*"); put("title", "All") })
            for (g in data.groups) add(buildJsonObject { put("id", g.id); put("title", g.title); put("censored", if (g.adult) 1 else 0) })
        })
        "itv/get_all_channels" -> js(call, page(data.channels.map { c ->
            buildJsonObject {
                put("id", c.id); put("name", c.name); put("number", c.number.toString()); put("cmd", "ffmpeg http://localhost/ch/${c.id}")
                put("tv_genre_id", c.group); put("logo", art("channel-${c.id}")); put("xmltv_id", c.epgId)
                put("tv_archive", if (c.catchupDays > 0) 1 else 0); put("tv_archive_duration", c.catchupDays * 24)
                put("censored", if (c.adult) 1 else 0)
            }
        }, 1, maxOf(1, data.channels.size)))
        "itv/create_link" -> {
            val c = data.channel(q["cmd"].orEmpty().substringAfterLast("/ch/")) ?: return js(call, JsonPrimitive(false))
            js(call, link(c.id, "ts"))
        }
        "itv/get_epg_info" -> {
            val hours = q["period"]?.toLongOrNull()?.coerceIn(1, 168) ?: 3
            val now = now()
            js(call, buildJsonObject {
                put("data", buildJsonObject {
                    for (c in data.channels) put(c.id, buildJsonArray {
                        for (p in data.programmes(c.schedule, now, now + hours * 3600)) add(programme(c, p))
                    })
                })
            })
        }
        "epg/get_simple_data_table" -> {
            val c = data.channel(q["ch_id"].orEmpty())
            val day = runCatching { LocalDate.parse(q["date"]) }.getOrNull()
            if (c == null || day == null) return js(call, page(emptyList(), 1, PAGE))
            val from = day.atStartOfDay(zone).toEpochSecond()
            val to = day.plusDays(1).atStartOfDay(zone).toEpochSecond()
            js(call, page(data.programmes(c.schedule, from, to).map { programme(c, it) }, q["p"]?.toIntOrNull() ?: 1, PAGE))
        }
        "tv_archive/create_link" -> {
            // "auto /media/<channel>-<start>.mpg"
            val ref = q["cmd"].orEmpty().substringAfterLast('/').substringBefore('.')
            val c = data.channel(ref.substringBefore('-'))
            val start = ref.substringAfter('-').toLongOrNull()
            if (c == null || start == null || !inArchive(c, start)) return js(call, JsonPrimitive(false))
            js(call, link(ref, "ts"))
        }
        "vod/get_categories" -> js(call, stalkerCategories(data.movieCategories))
        "series/get_categories" -> js(call, stalkerCategories(data.seriesCategories))
        "vod/get_ordered_list" -> {
            val found = data.movies.filter { m -> q["search"]?.let { m.title.contains(it, ignoreCase = true) } ?: (m.category == q["category"]) }
                .sortedByDescending { it.added }
            js(call, page(found.map { m ->
                buildJsonObject {
                    put("id", m.id); put("name", m.title); put("description", m.plot); put("screenshot_uri", art("movie-${m.id}"))
                    put("year", m.year?.toString()); put("director", m.director); put("actors", m.cast); put("genres_str", m.genre)
                    put("rating_imdb", m.rating); put("time", m.minutes ?: 0); put("cmd", "/media/${m.id}.mpg")
                    put("category_id", m.category); put("censored", if (data.movieCategories.any { it.id == m.category && it.adult }) 1 else 0)
                }
            }, q["p"]?.toIntOrNull() ?: 1, PAGE))
        }
        "series/get_ordered_list" -> js(call, seriesList(q))
        "vod/create_link" -> {
            val id = q["cmd"].orEmpty().substringAfterLast('/').substringBefore('.')
            if (data.movies.none { it.id == id } && data.episodes().none { it.third.id == id }) return js(call, JsonPrimitive(false))
            js(call, link(id, "mp4"))
        }
        else -> call.send(404, """{"error":"action"}""")
    }
}

private const val PAGE = 14

private fun js(call: StubCall, value: JsonElement) = call.send(200, buildJsonObject { put("js", value) }.toString())

/** A paged list as the portal gives it. */
private fun page(all: List<JsonElement>, p: Int, per: Int) = buildJsonObject {
    put("total_items", all.size); put("max_page_items", minOf(per, maxOf(all.size, 1))); put("cur_page", p)
    put("data", JsonArray(all.drop((p - 1).coerceAtLeast(0) * per).take(per)))
}

private fun stalkerCategories(list: List<ProviderData.Category>) = buildJsonArray {
    add(buildJsonObject { put("id", "*"); put("title", "All") })
    for (c in list) add(buildJsonObject { put("id", c.id); put("title", c.title); put("censored", if (c.adult) 1 else 0) })
}

private fun ProviderStub.programme(c: ProviderData.Channel, p: ProviderData.Programme) = buildJsonObject {
    put("id", "${c.id}-${p.start}"); put("ch_id", c.id); put("name", p.slot.title); put("descr", p.slot.description)
    put("category", p.slot.category); put("start_timestamp", p.start); put("stop_timestamp", p.stop)
    put("mark_archive", if (inArchive(c, p.start)) 1 else 0)
}

/** A one-time play link for [ref] at this stand-in. */
private fun ProviderStub.link(ref: String, ext: String): JsonObject {
    val token = UUID.randomUUID().toString().replace("-", "")
    portal.links[token] = ref
    return buildJsonObject { put("cmd", "ffmpeg $base/play/$token.$ext") }
}

/** Series of a category or a search, a series' seasons (`season_id=0`) or one season's episodes. */
private fun ProviderStub.seriesList(q: Map<String, String>): JsonObject {
    val series = q["movie_id"]?.let { id -> data.series.firstOrNull { it.id == id } }
    val p = q["p"]?.toIntOrNull() ?: 1
    if (series == null) {
        val found = data.series.filter { s -> q["search"]?.let { s.title.contains(it, ignoreCase = true) } ?: (s.category == q["category"]) }
        return page(found.map { s ->
            buildJsonObject {
                put("id", s.id); put("name", s.title); put("description", s.plot); put("screenshot_uri", art("series-${s.id}"))
                put("year", s.year?.toString()); put("genres_str", s.genre); put("rating_imdb", s.rating); put("is_series", 1)
                put("category_id", s.category)
            }
        }, p, PAGE)
    }
    val seasonId = q["season_id"].orEmpty()
    if (seasonId == "0" || seasonId.isEmpty()) return page(series.seasons.map { s ->
        buildJsonObject { put("id", "${series.id}:${s.number}"); put("name", "Season ${s.number}"); put("season_number", s.number); put("is_season", 1) }
    }, p, PAGE)
    val season = series.seasons.firstOrNull { "${series.id}:${it.number}" == seasonId } ?: return page(emptyList(), p, PAGE)
    return page(season.episodes.map { e ->
        buildJsonObject {
            put("id", e.id); put("name", e.title); put("series_number", e.number); put("time", e.minutes ?: 0)
            put("cmd", "/media/${e.id}.mpg")
        }
    }, p, PAGE)
}
