/*
 * Downloads one M3U playlist and serves its live channels, guides, catch-up and on-demand titles
 * from a single cached snapshot. `playlist` downloads and parses under a mutex, and `build` turns
 * the entries into that snapshot. `loadLineup` always downloads again; every other method reuses
 * the cached snapshot and downloads only when there is none yet. Guide methods read the XMLTV
 * addresses in the playlist's header through `streamFeed` and `PastGuides`, and `resolveArchive`
 * builds catch-up links from each channel's stored catch-up mode and source.
 */
package tv.lorvizo.source

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A playlist read from an extended M3U address: channels with their guide ids, logos, groups,
 * numbers and catch-up, the XMLTV guides its header names, and the movies and series episodes
 * it carries (addresses with /movie/ or /series/, or a video file's extension).
 */
class M3uSource(
    private val config: SourceConfig.M3u,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) : Source {
    // The catch-up mode and source of a channel, kept only for channels with catch-up days, for
    // `resolveArchive`.
    private class Archive(val mode: String?, val source: String?)

    // One parsed snapshot; movies and series are keyed by category id ("m:group" or "s:group"),
    // and episodes by series id ("s:show").
    private class Read(
        val playlist: M3uPlaylist,
        val lineup: SourceLineup,
        val archives: Map<String, Archive>,
        val movies: Map<String, List<VodItem>>,
        val series: Map<String, List<VodItem>>,
        val episodes: Map<String, List<Pair<VodSeason, VodEpisode>>>,
        val categories: List<VodCategory>,
    )

    // Replaced as a whole by `playlist`; a failed download leaves the previous snapshot in place.
    @Volatile private var read: Read? = null
    // Serialises downloads, so concurrent callers wait for the one in progress and then use its
    // result.
    private val lock = Mutex()
    private val past = PastGuides()

    private suspend fun playlist(fresh: Boolean, progress: (String) -> Unit = {}): Read = lock.withLock {
        read?.takeIf { !fresh } ?: run {
            progress("Downloading the playlist")
            val text = SourceHttp.text(config.url, timeoutS = 120)
            progress("Reading the playlist")
            val p = M3uPlaylist.parse(text)
            // An empty result fails with a message based on whether the text at least starts with
            // `#EXTM3U`.
            if (p.entries.isEmpty()) throw SourceFormatException(
                if (text.trimStart().startsWith("#EXTM3U")) "The playlist has no channels" else "Not an M3U playlist")
            build(p).also { read = it }
        }
    }

    private fun build(p: M3uPlaylist): Read {
        val live = p.entries.filter { !it.isMovie && !it.isSeries }
        val groups = LinkedHashMap<String, SourceGroup>()
        val used = HashMap<String, Int>()
        val archives = HashMap<String, Archive>()
        val channels = live.map { e ->
            val groupId = e.group.ifBlank { OTHER }
            groups.getOrPut(groupId) { SourceGroup(groupId, e.group.ifBlank { OTHER }) }
            val stem = e.epgId ?: e.name
            val n = used.merge(stem, 1, Int::plus)!!
            // Repeated stems get a count suffix: three entries with tvg-id "news" become "news",
            // "news~2" and "news~3".
            val id = if (n == 1) stem else "$stem~$n"
            // Catch-up named without its days is taken to reach one day back.
            val days = e.catchupDays.takeIf { it > 0 } ?: if (e.catchup != null || e.catchupSource != null) 1 else 0
            // Only channels with days get an archive entry; catchup-days="3" gives 72 archive
            // hours.
            if (days > 0) archives[id] = Archive(e.catchup, e.catchupSource)
            SourceChannel(
                id = id, name = e.name, number = e.number, groupId = groupId, epgId = e.epgId, logo = e.logo,
                archiveHours = days * 24, stream = e.url,
            )
        }
        val movies = LinkedHashMap<String, MutableList<VodItem>>()
        val series = LinkedHashMap<String, MutableList<VodItem>>()
        val episodes = LinkedHashMap<String, MutableList<Pair<VodSeason, VodEpisode>>>()
        val categories = LinkedHashMap<String, VodCategory>()
        // Live entries are skipped here; only series and movie entries are added.
        for (e in p.entries) {
            val group = e.group.ifBlank { OTHER }
            when {
                e.isSeries -> {
                    // "Show S01E05 - Pilot" gives the show "Show", season 1, episode 5 and the
                    // title "Pilot".
                    val m = EPISODE.find(e.name)
                    val show = m?.groupValues?.get(1)?.trim()?.trimEnd('-', '.', '_', ' ')?.ifBlank { null } ?: e.name
                    val season = m?.groupValues?.get(2)?.toInt() ?: 1
                    // Without a match, the whole name is the show, the season is 1 and the episode
                    // number counts up from that show's episodes so far.
                    val number = m?.groupValues?.get(3)?.toInt() ?: ((episodes["s:$show"]?.size ?: 0) + 1)
                    val cat = "s:$group"
                    categories.getOrPut(cat) { VodCategory(cat, group) }
                    val id = "s:$show"
                    // The series item is added only with its first episode, in that episode's
                    // group; later episodes in other groups do not list it again.
                    if (episodes[id] == null) series.getOrPut(cat) { mutableListOf() } +=
                        VodItem(id = id, kind = VodKind.Series, title = show, logo = e.logo, poster = e.logo, categoryId = cat)
                    val s = VodSeason("$id/$season", season, "Season $season")
                    episodes.getOrPut(id) { mutableListOf() } +=
                        s to VodEpisode(e.url, s.id, number, m?.groupValues?.get(4)?.trim()?.trimStart('-', ' ').orEmpty(), play = e.url)
                }
                e.isMovie -> {
                    val cat = "m:$group"
                    categories.getOrPut(cat) { VodCategory(cat, group) }
                    val y = YEAR.find(e.name)
                    // A trailing year is taken out of the title: "Film (2019)" gives "Film" and
                    // the year 2019.
                    val title = y?.let { e.name.removeRange(it.range).trim() } ?: e.name
                    movies.getOrPut(cat) { mutableListOf() } += VodItem(
                        id = "m:" + e.url.substringBefore('?').substringAfterLast('/').ifEmpty { e.name }, kind = VodKind.Movie,
                        title = title, url = e.url, logo = e.logo, poster = e.logo, categoryId = cat, year = y?.groupValues?.get(1)?.toInt(),
                    )
                }
            }
        }
        return Read(p, SourceLineup(channels, groups.values.toList()), archives, movies, series, episodes, categories.values.toList())
    }

    override suspend fun loadLineup(progress: (String) -> Unit): SourceLineup = playlist(fresh = true, progress).lineup

    override suspend fun guideAddresses(): List<String> = playlist(fresh = false).playlist.guides

    // Listings are matched only by guide id, with no picks and no channel already taken.
    override suspend fun streamGuide(channels: List<GuideChannel>, from: Long, to: Long, onBatch: (List<SourceProgramme>) -> Unit): Int? {
        val guides = guideAddresses()
        if (guides.isEmpty()) return null
        var total = 0
        var failure: Exception? = null
        var read = false
        for (url in guides) {
            try {
                total += streamFeed(url, from, to, { listings ->
                    matchListings(url, listings, channels, emptyMap(), byName = false, taken = emptySet())
                }, onBatch)
                read = true
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                failure = e
            }
        }
        // A guide that fails is skipped; the last failure is thrown only when no guide could be
        // read.
        if (!read) failure?.let { throw it }
        return total
    }

    override suspend fun pastGuide(channelId: String, at: Long): List<SourceProgramme> {
        val r = playlist(fresh = false)
        val epgId = r.lineup.channels.firstOrNull { it.id == channelId }?.epgId ?: return emptyList()
        // The guide ids of every catch-up channel, so `PastGuides` keeps their listings from the
        // same read.
        val archived = { r.lineup.channels.filter { it.archiveHours > 0 }.mapNotNull { it.epgId }.toSet() }
        // Guides are tried in header order and the first with programmes wins; a failing guide
        // counts as empty, and only cancellation is rethrown.
        for (url in r.playlist.guides) {
            val found = runCatching { past.day(url, epgId, at, archived) }
                .getOrElse { if (it is CancellationException) throw it; emptyList() }
            if (found.isNotEmpty()) return found.map { it.copy(channelId = channelId) }
        }
        return emptyList()
    }

    override suspend fun vodCategories(): List<VodCategory> = playlist(fresh = false).categories

    override suspend fun vodPage(categoryId: String, page: Int): VodPage {
        val r = playlist(fresh = false)
        val all = r.movies[categoryId] ?: r.series[categoryId] ?: emptyList()
        // Pages start at 1 and a page below 1 is treated as the first; 250 titles make 3 pages,
        // and page 3 holds 50.
        val pages = maxOf(1, (all.size + PAGE - 1) / PAGE)
        return VodPage(all.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE), pages, all.size)
    }

    override suspend fun searchVod(query: String): List<VodItem> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val r = playlist(fresh = false)
        // Matches titles by case-insensitive substring, movies before series.
        return (r.movies.values.flatten() + r.series.values.flatten()).filter { it.title.contains(q, ignoreCase = true) }
    }

    override suspend fun vodDetails(item: VodItem): VodItem = item

    override suspend fun seasons(series: VodItem): List<VodSeason> =
        playlist(fresh = false).episodes[series.id].orEmpty().map { it.first }.distinctBy { it.id }.sortedBy { it.number }

    override suspend fun episodes(series: VodItem, season: VodSeason): List<VodEpisode> =
        playlist(fresh = false).episodes[series.id].orEmpty().filter { it.first.id == season.id }.map { it.second }.sortedBy { it.number }

    /** The series come from the playlist itself; nothing is kept apart from it. */
    override fun forgetSeries(series: VodItem) = Unit

    override suspend fun resolveVod(play: String): StreamRequest = StreamRequest(play)

    override suspend fun resolveStream(stream: String): StreamRequest = StreamRequest(stream)

    override suspend fun resolveArchive(channelId: String, stream: String, start: Long, durationS: Long): StreamRequest {
        val a = playlist(fresh = false).archives[channelId]
        // A channel with no archive entry passes a null mode and source, which produce the default
        // utc/lutc form.
        val url = M3uPlaylist.archiveUrl(stream, a?.mode, a?.source, start, durationS, now())
        return StreamRequest(url, startsAt = start, endsAt = start + durationS)
    }

    private companion object {
        const val PAGE = 100
        const val OTHER = "Other"
        /**
         * The show part is lazy and the separators before the season marker are dropped, so
         * "Show.S2E10" gives the show "Show".
         */
        val EPISODE = Regex("""^(.*?)[\s._-]*[Ss](\d{1,3})\s*[Ee](\d{1,4})\b(.*)$""")
        val YEAR = Regex("""\s*[(\[]((?:19|20)\d{2})[)\]]\s*$""")
    }
}
