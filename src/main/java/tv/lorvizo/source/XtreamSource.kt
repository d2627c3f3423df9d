/*
 * Turns one Xtream account into channel lineups, guides, title catalogs and playable links by
 * calling the panel's JSON API and building paths under `base`. Every `player_api.php` request
 * goes through `call`, which adds the credentials and turns refusals into 401 errors. `signIn`
 * runs first in `loadLineup` and also records the panel's time zone; `pastGuide` and
 * `resolveArchive` get it through `zone()`, which signs in on demand if that has not happened yet.
 * A category's title list is fetched whole once, cached in `titles`, and then cut into pages or
 * filtered for search. Series details are cached in `seriesInfo` until `forgetSeries` drops them.
 */
package tv.lorvizo.source

import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.source.PanelCalls.flag
import tv.lorvizo.source.PanelCalls.int
import tv.lorvizo.source.PanelCalls.long
import tv.lorvizo.source.PanelCalls.obj
import tv.lorvizo.source.PanelCalls.objects
import tv.lorvizo.source.PanelCalls.str

/**
 * A playlist from an Xtream Codes panel: `player_api.php` for the account, the lineup, movies and
 * series and the per-channel guide table; `xmltv.php` for the guide; `/live`, `/movie`, `/series`
 * and `/timeshift` paths for links. Movie category ids get "m:", series category ids "s:".
 */
class XtreamSource(private val config: SourceConfig.Xtream) : Source {
    private val base = config.server.trim().trimEnd('/').let { if ("://" in it) it else "http://$it" }
    /**
     * Any format other than "m3u8" falls back to "ts"; only live links use this, and timeshift
     * links always end in ".ts".
     */
    private val ext = if (config.streamFormat == "m3u8") "m3u8" else "ts"
    /**
     * The account goes into link paths, so each part is encoded as a path segment by `segment`.
     */
    private val account = "${segment(config.username)}/${segment(config.password)}"
    /**
     * The guide address carries the credentials in its query and is built once for both
     * `guideAddresses` and `streamGuide`.
     */
    private val guideUrl = "$base/xmltv.php?${PanelCalls.query(credentials())}"

    /** The panel's time zone (timeshift links and guide times are in it), known after sign-in. */
    @Volatile private var zone: ZoneId? = null
    /** A category's whole title list, by category id ("m:*" and "s:*" hold every title). */
    private val titles = ConcurrentHashMap<String, List<VodItem>>()
    /**
     * Raw `get_series_info` answers by series id; `seasons`, `episodes` and `vodDetails` all read
     * from it, so a series costs one request until `forgetSeries` removes it.
     */
    private val seriesInfo = ConcurrentHashMap<String, JsonObject>()

    override suspend fun loadLineup(progress: (String) -> Unit): SourceLineup {
        // Sign-in comes first, so a refused account fails before the lineup requests, and the
        // panel's time zone is stored for later guide and archive calls.
        progress("Signing in to the panel")
        val user = signIn()
        progress("Loading channel groups")
        // Categories without an id are dropped; a missing name becomes empty text.
        val groups = call("get_live_categories").objects().mapNotNull { c ->
            SourceGroup(c.str("category_id") ?: return@mapNotNull null, c.str("category_name").orEmpty())
        }
        progress("Loading channels")
        // Streams without a stream_id are dropped; the id serves as channel id and as the stream
        // reference that `resolveStream` puts into the live link.
        val channels = call("get_live_streams").objects().mapNotNull { s ->
            val id = s.str("stream_id") ?: return@mapNotNull null
            SourceChannel(
                id = id,
                name = s.str("name") ?: id,
                number = s.int("num") ?: 0,
                groupId = s.str("category_id").orEmpty(),
                epgId = s.str("epg_channel_id"),
                logo = s.str("stream_icon"),
                // The panel counts the archive in days.
                archiveHours = if (s.flag("tv_archive")) (s.int("tv_archive_duration") ?: 0) * 24 else 0,
                stream = id,
                censored = s.flag("is_adult"),
            )
        }
        // exp_date is in epoch seconds; 0 or absent means no expiry date, otherwise it is shown as
        // an ISO date taken in UTC.
        val expires = user.long("exp_date")?.takeIf { it > 0 }
            ?.let { LocalDate.ofInstant(Instant.ofEpochSecond(it), ZoneOffset.UTC).toString() }
        // A connection limit of 0 or none is treated as unknown, which also leaves out the
        // connections part of the info line.
        val max = user.int("max_connections")?.takeIf { it > 0 }
        // With a limit of 2 and no active_cons, the last part reads "0 of 2 connections in use";
        // the line is null when status, expiry and limit are all missing.
        val info = listOfNotNull(
            user.str("status"),
            expires?.let { "runs out $it" },
            max?.let { "${user.int("active_cons") ?: 0} of $it connections in use" },
        ).joinToString(" · ").ifEmpty { null }
        return SourceLineup(channels, groups, info, expires, max)
    }

    /** The panel's own XMLTV guide. */
    override suspend fun guideAddresses(): List<String> = listOf(guideUrl)

    override suspend fun streamGuide(
        channels: List<GuideChannel>,
        from: Long,
        to: Long,
        onBatch: (List<SourceProgramme>) -> Unit,
    ): Int? {
        // Returns null without downloading the guide when no channel has a guide id to match.
        if (channels.all { it.epgId.isNullOrBlank() }) return null
        // Listings are matched to channels with name matching off, no earlier choices and nothing
        // already taken.
        return streamFeed(guideUrl, from, to, { listings ->
            matchListings(guideUrl, listings, channels, emptyMap(), byName = false, taken = emptySet())
        }, onBatch)
    }

    override suspend fun pastGuide(channelId: String, at: Long): List<SourceProgramme> {
        // Fetched first because the text form of listing times is read in the panel's zone.
        val zone = zone()
        // The UTC day that holds `at`: at = 90_000 gives dayStart = 86_400, and programmes
        // overlapping 86_400..172_800 are kept.
        val dayStart = at - Math.floorMod(at, 86_400L)
        // Only an object answer is read; each listing prefers epoch timestamps and falls back to
        // "yyyy-MM-dd HH:mm:ss" text in the panel's zone.
        return (call("get_simple_data_table", "stream_id" to channelId) as? JsonObject)?.get("epg_listings").objects()
            .mapNotNull { l ->
                val start = l.long("start_timestamp") ?: l.str("start")?.let { panelTime(it, zone) } ?: return@mapNotNull null
                // A listing with no usable start or stop is dropped.
                val stop = l.long("stop_timestamp") ?: l.str("end")?.let { panelTime(it, zone) } ?: return@mapNotNull null
                // Title and description go through `unbase64`; a missing title becomes empty text.
                SourceProgramme(channelId, start, stop, unbase64(l.str("title")).orEmpty(), unbase64(l.str("description")))
            }
            .filter { it.stop > dayStart && it.start < dayStart + 86_400L && it.stop > it.start }
            .sortedBy { it.start }
    }

    override suspend fun vodCategories(): List<VodCategory> = coroutineScope {
        // Both lists are fetched at once; if either request fails, `coroutineScope` cancels the
        // other and the call throws.
        val movies = async { call("get_vod_categories").objects() }
        val series = async { call("get_series_categories").objects() }
        fun categories(prefix: String, list: List<JsonObject>) = list.mapNotNull { c ->
            VodCategory(prefix + (c.str("category_id") ?: return@mapNotNull null), c.str("category_name").orEmpty())
        }
        // Movies come before series; the prefixes keep ids from the two lists apart, since the
        // panel numbers them separately.
        categories("m:", movies.await()) + categories("s:", series.await())
    }

    override suspend fun vodPage(categoryId: String, page: Int): VodPage {
        val all = titlesOf(categoryId)
        // Pages round up: 250 titles give 3 pages, and an empty category still reports 1.
        val pages = maxOf(1, (all.size + PAGE - 1) / PAGE)
        // Page 3 of 250 titles drops 200 and returns the last 50; a page below 1 acts as page 1,
        // and one past the end gives no items.
        return VodPage(all.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE), pages, all.size)
    }

    override suspend fun searchVod(query: String): List<VodItem> = coroutineScope {
        val q = query.trim().lowercase()
        // A blank query returns nothing without loading the catalogs.
        if (q.isEmpty()) return@coroutineScope emptyList()
        // "m:*" and "s:*" load the whole catalogs once and cache them under those keys; matching
        // is a case-insensitive substring of the title, capped at 200 hits, movies first.
        val movies = async { titlesOf("m:*") }
        val series = async { titlesOf("s:*") }
        (movies.await() + series.await()).filter { q in it.title.lowercase() }.take(SEARCH_LIMIT)
    }

    override suspend fun vodDetails(item: VodItem): VodItem {
        // Series read the cached series info; movies call get_vod_info on every request.
        val info = if (item.isSeries) seriesInfo(item.id).obj("info")
            else (call("get_vod_info", "vod_id" to item.id) as? JsonObject)?.obj("info")
        // Without an info object the item comes back unchanged.
        info ?: return item
        // Each field takes the panel's value, then an alternate key, then the item's own;
        // duration_secs rounds to the nearest minute, so 5430 s gives (5430 + 30) / 60 = 91.
        return item.copy(
            description = info.str("plot") ?: info.str("description") ?: item.description,
            cast = info.str("cast") ?: info.str("actors") ?: item.cast,
            director = info.str("director") ?: item.director,
            genre = info.str("genre") ?: item.genre,
            year = yearOf(info) ?: item.year,
            minutes = info.int("duration_secs")?.takeIf { it > 0 }?.let { (it + 30) / 60 } ?: info.int("episode_run_time") ?: item.minutes,
            duration = info.str("duration") ?: item.duration,
            rating = info.str("rating") ?: item.rating,
            poster = info.str("movie_image") ?: info.str("cover") ?: item.poster,
            backdrop = firstText(info["backdrop_path"]) ?: item.backdrop,
            tmdbId = info.int("tmdb_id") ?: info.int("tmdb") ?: item.tmdbId,
        )
    }

    override suspend fun seasons(series: VodItem): List<VodSeason> {
        val info = seriesInfo(series.id)
        // Season names by season_number; a season missing from this map is called "Season N".
        val named = info["seasons"].objects().associate { (it.int("season_number") ?: -1) to it.str("name") }
        // Seasons come from the episodes map, so a season with no episodes is not listed; a
        // season's id is its number as text.
        return episodesBySeason(info).map { (number, list) ->
            val id = number.toString()
            VodSeason(id, number, named[number] ?: "Season $number", list.map { episode(it, id) })
        }
    }

    /**
     * Looks up by season number, not id; a number the series lacks gives an empty list.
     */
    override suspend fun episodes(series: VodItem, season: VodSeason): List<VodEpisode> =
        episodesBySeason(seriesInfo(series.id))[season.number].orEmpty().map { episode(it, season.id) }

    override fun forgetSeries(series: VodItem) {
        seriesInfo.remove(series.id)
    }

    /**
     * A full URL passes through; "movie/12.mkv" becomes base + "/movie/" + account + "/12.mkv";
     * any other reference throws.
     */
    override suspend fun resolveVod(play: String): StreamRequest = when {
        "://" in play -> StreamRequest(play)
        play.startsWith("movie/") || play.startsWith("series/") ->
            StreamRequest("$base/${play.substringBefore('/')}/$account/${play.substringAfter('/')}")
        else -> throw IOException("not a title of this panel: $play")
    }

    /**
     * The live link is base, "live", the account and the stream id with the chosen extension.
     */
    override suspend fun resolveStream(stream: String): StreamRequest =
        StreamRequest("$base/live/$account/$stream.$ext")

    override suspend fun resolveArchive(channelId: String, stream: String, start: Long, durationS: Long): StreamRequest {
        // The panel takes the start in its own time zone, to the minute, and the length in minutes.
        val from = start - Math.floorMod(start, 60L)
        // Minutes are counted from the rounded-down start so the cut seconds stay covered: start
        // 3_630 and 600 s give from 3_600 and (600 + 30 + 59) / 60 = 11.
        val minutes = maxOf(1L, (durationS + start - from + 59) / 60)
        // The start is written in the panel's zone in the "yyyy-MM-dd:HH-mm" form the path takes.
        val at = TIMESHIFT.format(Instant.ofEpochSecond(from).atZone(zone()))
        // startsAt and endsAt give the window actually requested, which can be wider than the one
        // asked for.
        return StreamRequest("$base/timeshift/$account/$minutes/$at/$stream.ts", startsAt = from, endsAt = from + minutes * 60)
    }

    private fun credentials() = listOf("username" to config.username, "password" to config.password)

    /** One `player_api.php` call; a panel that does not know the account answers with auth 0. */
    private suspend fun call(action: String?, vararg params: Pair<String, String>): JsonElement {
        // Sign-in passes a null action, so no action parameter is sent at all.
        val query = credentials() + listOfNotNull(action?.let { "action" to it }) + params
        val (status, text) = PanelCalls.get("$base/player_api.php?${PanelCalls.query(query)}")
        // 401 and 403 become the refusal error; any other non-200 status keeps its code, and both
        // name the address without the credentials.
        if (status == 401 || status == 403) throw refused()
        if (status != 200) throw SourceHttpException(status, "$base/player_api.php")
        val json = PanelCalls.parse(text, "the panel")
        // A panel can answer 200 while rejecting the account, so auth "0" in user_info is checked
        // as well.
        if (json is JsonObject && json.obj("user_info")?.str("auth") == "0") throw refused()
        return json
    }

    /** The panel refused the user name or password (its address without them). */
    private fun refused() = SourceHttpException(401, "$base/player_api.php")

    private suspend fun signIn(): JsonObject {
        // The account answer must be an object holding user_info; anything else is a format error
        // rather than a refusal.
        val answer = call(null) as? JsonObject ?: throw SourceFormatException("the panel gave no account")
        val user = answer.obj("user_info") ?: throw SourceFormatException("the panel gave no account")
        // Any auth other than "1", including none, counts as a refusal.
        if (user.str("auth") != "1") throw refused()
        // A missing or invalid zone name falls back to UTC; each sign-in sets the zone again.
        zone = answer.obj("server_info")?.str("timezone")?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneOffset.UTC
        return user
    }

    /**
     * `signIn` sets the zone before it returns, so the trailing UTC only satisfies the nullable
     * type.
     */
    private suspend fun zone(): ZoneId = zone ?: run { signIn(); zone ?: ZoneOffset.UTC }

    private suspend fun titlesOf(categoryId: String): List<VodItem> = titles[categoryId] ?: run {
        // Strips the two-character prefix; "*" asks for the whole catalog by sending no category
        // filter.
        val id = categoryId.substring(2)
        val filter = if (id == "*") emptyArray() else arrayOf("category_id" to id)
        val list = when {
            categoryId.startsWith("m:") -> call("get_vod_streams", *filter).objects().mapNotNull { movie(it) }
            categoryId.startsWith("s:") -> call("get_series", *filter).objects().mapNotNull { series(it) }
            else -> throw IOException("not a category of this panel: $categoryId")
        }
        // Only a successful fetch is cached, so a failed one is tried again on the next call.
        list.also { titles[categoryId] = it }
    }

    private fun movie(o: JsonObject): VodItem? {
        // Movies without a stream_id are dropped; the play reference "movie/<id>.<ext>", mp4 by
        // default, is what `resolveVod` expands.
        val id = o.str("stream_id") ?: return null
        return VodItem(
            id = id,
            kind = VodKind.Movie,
            title = o.str("name") ?: id,
            play = "movie/$id.${o.str("container_extension") ?: "mp4"}",
            poster = o.str("stream_icon"),
            categoryId = o.str("category_id")?.let { "m:$it" },
            censored = o.flag("is_adult"),
            year = yearOf(o),
            rating = o.str("rating"),
            tmdbId = o.int("tmdb") ?: o.int("tmdb_id"),
        )
    }

    private fun series(o: JsonObject): VodItem? {
        // Series items get no play reference; each episode carries its own.
        val id = o.str("series_id") ?: return null
        return VodItem(
            id = id,
            kind = VodKind.Series,
            title = o.str("name") ?: id,
            poster = o.str("cover"),
            backdrop = firstText(o["backdrop_path"]),
            description = o.str("plot"),
            cast = o.str("cast"),
            director = o.str("director"),
            genre = o.str("genre"),
            categoryId = o.str("category_id")?.let { "s:$it" },
            year = yearOf(o),
            rating = o.str("rating"),
            tmdbId = o.int("tmdb") ?: o.int("tmdb_id"),
        )
    }

    /**
     * A non-object answer is cached as an empty object, so the series shows no seasons until
     * `forgetSeries` clears it.
     */
    private suspend fun seriesInfo(seriesId: String): JsonObject = seriesInfo[seriesId]
        ?: ((call("get_series_info", "series_id" to seriesId) as? JsonObject) ?: JsonObject(emptyMap()))
            .also { seriesInfo[seriesId] = it }

    /** The episode lists by season number, seasons in ascending order (the newest last). */
    private fun episodesBySeason(info: JsonObject): Map<Int, List<JsonObject>> =
        (info["episodes"] as? JsonObject).orEmpty().entries
            .mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v.objects() } }
            .filter { it.second.isNotEmpty() }
            .sortedBy { it.first }
            .associate { (n, list) -> n to list.sortedBy { it.int("episode_num") ?: 0 } }

    private fun episode(o: JsonObject, seasonId: String): VodEpisode {
        // A missing episode id leaves an empty id and a play reference of "series/.<ext>".
        val id = o.str("id").orEmpty()
        val info = o.obj("info")
        return VodEpisode(
            id = id,
            seasonId = seasonId,
            number = o.int("episode_num") ?: 0,
            title = o.str("title").orEmpty(),
            play = "series/$id.${o.str("container_extension") ?: "mp4"}",
            minutes = info?.int("duration_secs")?.takeIf { it > 0 }?.let { (it + 30) / 60 },
            still = info?.str("movie_image"),
            plot = info?.str("plot"),
        )
    }

    companion object {
        /**
         * Titles per page in `vodPage`.
         */
        private const val PAGE = 100
        /**
         * Most search hits `searchVod` returns.
         */
        private const val SEARCH_LIMIT = 200
        /**
         * The start time as it appears in a timeshift path.
         */
        private val TIMESHIFT = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")
        private val PANEL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /**
         * `URLEncoder` form-encodes a space as "+", which a path would keep literally, so "a b"
         * becomes "a%20b".
         */
        private fun segment(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

        /**
         * Unparseable text gives null, which drops the listing in `pastGuide`.
         */
        private fun panelTime(text: String, zone: ZoneId): Long? =
            runCatching { LocalDateTime.parse(text, PANEL_TIME).atZone(zone).toEpochSecond() }.getOrNull()

        /** The panel's guide texts come base64-encoded; text that is not stays as it is. */
        private fun unbase64(text: String?): String? = text?.let {
            // Decoding is strict: text that is not base64, or whose bytes are not valid UTF-8, is
            // returned as it came.
            runCatching { Base64.getDecoder().decode(it).decodeToString(throwOnInvalidSequence = true) }.getOrDefault(it)
        }

        /**
         * The first four characters of a year or release date: "2019-05-01" gives 2019, and text
         * that is not a number gives null.
         */
        private fun yearOf(o: JsonObject): Int? =
            (o.str("year") ?: o.str("releaseDate") ?: o.str("releasedate"))?.take(4)?.toIntOrNull()

        /** A text field that may also come as an array of texts. */
        private fun firstText(e: JsonElement?): String? = when (e) {
            is JsonArray -> (e.firstOrNull() as? JsonPrimitive)?.content
            is JsonPrimitive -> e.content
            else -> null
        }?.takeIf { it.isNotBlank() }
    }
}
