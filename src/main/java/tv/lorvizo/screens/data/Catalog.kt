package tv.lorvizo.screens.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.lorvizo.account.SourceFingerprint
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.nav.PagedGrid
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.portal.PortalTurnedAway
import tv.lorvizo.portal.SessionStore
import tv.lorvizo.portal.SharedSession
import tv.lorvizo.screens.compat.concurrentSet
import tv.lorvizo.source.AddressMemory
import tv.lorvizo.source.AddressedSource
import tv.lorvizo.source.GuideChannel
import tv.lorvizo.source.GuidedSource
import tv.lorvizo.source.InMemoryAddresses
import tv.lorvizo.source.M3uSource
import tv.lorvizo.source.PlaylistProblems
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.SourceGroup
import tv.lorvizo.source.SourceLineup
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodLoad
import tv.lorvizo.source.VodPage
import tv.lorvizo.source.XtreamSource
import tv.lorvizo.source.titleCase
import tv.lorvizo.source.titleFacts
import tv.lorvizo.source.withoutCategory
import tv.lorvizo.sports.SportsTitles
import tv.lorvizo.words.w

/**
 * The loaded source: playlist lineup and guide, movies and series. Screens collect
 * the flows.
 */
class Catalog(
    private val scope: CoroutineScope,
    internal val log: EventLog,
) {
    /** Where the playlist load stands. Ready carries the channels the lineup shows. */
    sealed interface State {
        data object Empty : State
        data class Loading(val step: String) : State
        data class Ready(
            val groups: List<SourceGroup>,
            val channels: List<SourceChannel>,
            val accountInfo: String?,
        ) : State

        data class Failed(val message: String) : State
    }

    internal val _state = MutableStateFlow<State>(State.Empty)
    val state: StateFlow<State> = _state

    /** Called whenever the lineup lands, with the lineup as the source gave it. */
    var onLineup: (SourceLineup) -> Unit = {}

    private val _guide = MutableStateFlow<Map<String, List<SourceProgramme>>>(emptyMap())
    val guide: StateFlow<Map<String, List<SourceProgramme>>> = _guide

    /**
     * Titles past the half-day guide window that might be sports, per channel, kept
     * without their descriptions.
     */
    private val _sportsAhead = MutableStateFlow<Map<String, List<SourceProgramme>>>(emptyMap())
    val sportsAhead: StateFlow<Map<String, List<SourceProgramme>>> = _sportsAhead

    private val _guideLoading = MutableStateFlow(false)
    val guideLoading: StateFlow<Boolean> = _guideLoading

    private val _vodCategories = MutableStateFlow<List<VodCategory>>(emptyList())
    val vodCategories: StateFlow<List<VodCategory>> = _vodCategories

    /** The portal turned the account away; cleared when failures are retried. */
    private val _turnedAway = MutableStateFlow(false)
    val turnedAway: StateFlow<Boolean> = _turnedAway

    internal val _vod = MutableStateFlow<Map<String, List<VodItem>>>(emptyMap())
    val vod: StateFlow<Map<String, List<VodItem>>> = _vod

    /**
     * Category id to where its paging stands: pages loaded, pages known, the server's
     * total. A category with no entry has no more pages to load.
     */
    private val _pages = MutableStateFlow<Map<String, Pages>>(emptyMap())
    val pages: StateFlow<Map<String, Pages>> = _pages

    /** Categories with a page fetch in flight: screens show progress beside the load. */
    private val loadingMore = concurrentSet<String>()
    /**
     * The pause background loaders obey while a foreground load runs: the fetch in
     * progress finishes, nothing new starts.
     */
    val priority = PagedGrid.Priority()

    /** Categories whose last page fetch failed; cleared when the next fetch starts. */
    private val _pageFailed = MutableStateFlow<Set<String>>(emptySet())
    val pageFailed: StateFlow<Set<String>> = _pageFailed

    var source: Source? = null
        private set
    var config: SourceConfig? = null
        private set
    /** What account data can be kept under; empty means don't keep it. */
    var connectionsKey: String = ""
        private set
    /**
     * Milliseconds; 0 means no lineup has loaded yet.
     */
    @Volatile var loadedAt: Long = 0L
        internal set
    /**
     * Milliseconds; 0 means no guide has loaded yet.
     */
    @Volatile var guideAt: Long = 0L
        private set
    /**
     * Fingerprint of the loaded config, empty when it can't be taken: the config
     * identifies the account even when the source is wrapped.
     */
    var sourceFp: String = ""
        private set

    private var job: Job? = null

    private companion object {
        /** How old the last failure must be before a background retry. */
        const val RETRY_MS = 600_000L

        /** How far ahead the guide is fetched, for titles that might be sports. */
        const val SPORTS_AHEAD_S = 172_800L
    }
    /** When something was last seen to fail: the retry timer runs from here. */
    @Volatile private var failedAt = 0L
    /** Failed category loads (fetch errors), remembered for the bulk retry. */
    private val failedCategories = concurrentSet<VodCategory>()

    /** The active playlist's name, for friendly failure messages. */
    var playlistName: String? = null
    /** The running logo saver, replaced (not stacked) when the lineup changes. */
    private var logos: Job? = null
    /**
     * Seconds the guide is moved by; setting it moves the loaded guide and sports
     * titles by the change.
     */
    @Volatile var guideOffset = 0L
        set(seconds) {
            // Only the change is applied: going from 3600 to 5400 moves every loaded entry by 1800
            // s.
            val delta = seconds - field
            if (delta == 0L) return
            field = seconds
            synchronized(_guide) {
                _guide.value = _guide.value.mapValues { (_, list) ->
                    list.map { it.copy(start = it.start + delta, stop = it.stop + delta) }
                }
            }
            // The sports titles share the guide's clock.
            _sportsAhead.value = _sportsAhead.value.mapValues { (_, list) ->
                list.map { it.copy(start = it.start + delta, stop = it.stop + delta) }
            }
            // Whole minutes; the integer division drops any remaining seconds.
            log.add("guide moved ${delta / 60} min (offset ${seconds / 60} min)")
        }
    /**
     * Which categories the loader leaves out of its ahead-of-time order; adult ones
     * by default.
     */
    var skipsAhead: () -> ((VodCategory) -> Boolean) = { { c -> AdultContent.category(c) } }

    /** Viewing per category, read when the load order is built. */
    var watchedIn: () -> Map<String, Int> = { emptyMap() }

    internal val _vodLeft = MutableStateFlow(0)
    val vodLeft: StateFlow<Int> = _vodLeft

    /** Categories whose first page is being opened. */
    private val opening = concurrentSet<String>()
    /** Whether browse lists this category; uncensored ones by default. */
    var categoryShown: (VodCategory) -> Boolean = { !it.censored }
    /** Whether the catalog shows this title at all; uncensored ones by default. */
    var titleShown: (VodItem) -> Boolean = { !it.censored }
    /** Category ids hidden from everyone. */
    var hiddenForEveryone: () -> Set<String> = { emptySet() }

    fun total(categoryId: String): Int =
        maxOf(_pages.value[categoryId]?.total ?: 0, _vod.value[categoryId]?.size ?: 0)
    fun canLoadMore(categoryId: String): Boolean =
        _pages.value[categoryId]?.let { it.loaded in 1..< it.pages } == true
    fun loadingMore(categoryId: String): Boolean = loadingMore.contains(categoryId)

    /**
     * Fetches the next page of a category. Background loads only start while nothing
     * in the foreground holds [priority]; foreground loads hold it until done.
     */
    fun loadMore(categoryId: String, background: Boolean = false) {
        val built = source ?: return
        val at = _pages.value[categoryId] ?: return
        // One fetch per category at a time: loadingMore.add returns false while a fetch for this
        // id is in flight. A background call that finds priority held does nothing; it is not
        // queued.
        if (at.loaded < at.pages && (!background || priority.mayRun()) && loadingMore.add(categoryId)) {
            // A foreground load holds priority until its finally block, even when the fetch fails.
            if (!background) priority.begin()
            // The failure mark clears as soon as a new fetch starts.
            _pageFailed.value = _pageFailed.value - categoryId
            scope.launch {
                try {
                    // Pages are numbered from 1, so with loaded = 2 this asks for page 3.
                    val page: VodPage = withContext(Dispatchers.Default) { built.vodPage(categoryId, at.loaded + 1) }
                    if (source !== built) return@launch
                    synchronized(_vod) {
                        val have = _vod.value[categoryId].orEmpty()
                        // A page can repeat titles already held; kind and id together decide what
                        // counts as the same title.
                        val seen = have.map { it.kind to it.id }.toSet()
                        _vod.value = _vod.value + (categoryId to (have + page.items
                            .filter { (it.kind to it.id) !in seen }
                            .map { it.copy(categoryId = categoryId) }))
                        // The page count never drops below the pages loaded, and the total never
                        // shrinks. With loaded 2 and a server now reporting 2 pages, fetching page
                        // 3 gives Pages(3, 3, …), and canLoadMore turns false.
                        _pages.value = _pages.value + (categoryId to Pages(
                            at.loaded + 1,
                            maxOf(page.pages, at.loaded + 1),
                            maxOf(page.total, at.total),
                        ))
                    }
                    log.add("category $categoryId: page ${at.loaded + 1} of ${page.pages}, ${page.items.size} titles")
                } catch (e: Exception) {
                    // Cancellation is rethrown so a cancelled fetch is not marked as failed.
                    if (e is CancellationException) throw e
                    _pageFailed.value = _pageFailed.value + categoryId
                    log.add("movies: couldn't load more of $categoryId: ${e.message}")
                } finally {
                    // Released in finally so a failed or cancelled fetch does not block later
                    // fetches of this category.
                    loadingMore.remove(categoryId)
                    if (!background) priority.end()
                }
            }
        }
    }

    fun load(
        config: SourceConfig,
        session: SessionStore = object : SessionStore {
            // Each call without a session gets its own store with no token.
            override var token: String? = null
        },
        shared: SharedSession? = null,
        connectionsKey: String = "",
        wrap: ((Source) -> Source)? = null,
        /** Overrides how a source is built for a config and its address index. */
        open: ((SourceConfig, Int) -> Source)? = null,
        addresses: AddressMemory = InMemoryAddresses(),
    ) {
        this.config = config
        this.connectionsKey = connectionsKey
        // The previous load is cancelled before the flows are cleared for the new config.
        job?.cancel()
        _guide.value = emptyMap()
        _sportsAhead.value = emptyMap()
        _vodCategories.value = emptyList()
        _vod.value = emptyMap()
        _pages.value = emptyMap()
        _vodLeft.value = 0
        // Failure marks are reset so a retry never replays the previous source's failures.
        guideFailed = false
        vodFailed = false
        failedCategories.clear()
        pastAsked.clear()
        // A fingerprint that throws leaves it empty.
        sourceFp = runCatching { SourceFingerprint.of(config) }.getOrDefault("")

        val open = open ?: { c: SourceConfig, index: Int -> when (c) {
            is SourceConfig.Xtream -> XtreamSource(c)
            is SourceConfig.M3u -> M3uSource(c)
            // Backup addresses get a session of their own; the primary's stays untouched.
            is SourceConfig.Stalker -> if (index == 0) stalkerSource(c.portal, session, shared) { log.add("portal: $it") }
            else stalkerSource(c.portal, object : SessionStore {
                override var token: String? = null
            }) { log.add("portal (backup $index): $it") }
        } }
        // A single address in auto format opens directly; otherwise AddressedSource chooses among
        // the addresses, with index 0 as the primary.
        val base: Source = if (config.addresses.size < 2 && config.streamFormat == "auto") open(config, 0)
            else AddressedSource(config, { i: Int, c: SourceConfig -> open(c, i) }, addresses, { log.add("playlist: $it") })
        val guided = GuidedSource.over(base, config) { log.add("playlist: $it") }
        val built = wrap?.invoke(guided) ?: guided
        source = built
        job = scope.launch {
            try {
                _state.value = State.Loading(w.home.connecting)
                val start = nowMillis()
                val lineup = built.loadLineup { _state.value = State.Loading(it) }
                val channels = lineup.channels
                    .sortedWith(compareBy<SourceChannel>({ it.number == 0 }, { it.number }, { it.name.lowercase() }))
                _state.value = State.Ready(lineup.groups, channels, lineup.accountInfo)
                // onLineup gets the lineup in the source's order, not the sorted one.
                onLineup(lineup)
                keepLogos(channels)
                loadedAt = nowMillis()
                log.add("playlist: ${lineup.groups.size} groups, ${channels.size} channels in ${nowMillis() - start} ms")
                // Movies and series load alongside the guide. Both run inside job, so cancelling
                // job stops both.
                launch { loadVod(built) }
                loadGuide(built, channels)
            } catch (e: Throwable) {
                // Catches Throwable but rethrows cancellation, so a replaced load never shows
                // Failed.
                if (e is CancellationException) throw e
                val reason = PlaylistProblems.reason(e, playlistName)
                // The raw message is added only when it says something beyond the reason.
                val detail = e.message?.takeIf { it != reason }?.let { " ($it)" }.orEmpty()
                log.add("playlist failed: $reason$detail")
                _state.value = State.Failed(reason)
            }
        }
    }

    /** Reloads the lineup and the guide unless a load is running. */
    fun update(why: String) {
        val built = source ?: return
        // An update is skipped while any load, update or retry is running.
        if (job?.isActive == true) return
        job = scope.launch {
            try {
                // No Loading states here, so screens keep showing the current lineup until the new
                // one lands.
                val lineup = built.loadLineup { }
                val channels = lineup.channels
                    .sortedWith(compareBy<SourceChannel>({ it.number == 0 }, { it.number }, { it.name.lowercase() }))
                _state.value = State.Ready(lineup.groups, channels, lineup.accountInfo)
                onLineup(lineup)
                keepLogos(channels)
                loadedAt = nowMillis()
                log.add("update ($why): ${lineup.groups.size} groups, ${channels.size} channels")
                loadGuide(built, channels)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                log.add("update failed ($why): ${e.message}")
            }
        }
    }

    /** One in-flight logo saver: the next lineup replaces it. */
    internal fun keepLogos(channels: List<SourceChannel>) {
        logos?.cancel()
        logos = scope.launch { keepLogoImages(channels) }
    }

    /** Just the guide: schedules turn over during the day; the library doesn't. */
    fun updateGuide(why: String) {
        val built = source ?: return
        val ready = _state.value as? State.Ready ?: return
        if (job?.isActive == true) return
        job = scope.launch {
            log.add("guide update ($why)")
            loadGuide(built, ready.channels)
        }
    }

    /**
     * Retry what failed, in the background: failed categories, the guide, movies and
     * series. Unless [now], only once the last failure is old enough.
     */
    fun retryFailed(now: Boolean = false) {
        val built = source ?: return
        val ready = _state.value as? State.Ready ?: return
        if (!guideFailed && !vodFailed && failedCategories.isEmpty()) return
        // RETRY_MS is 10 minutes, counted from the latest failure.
        if (!now && nowMillis() - failedAt < RETRY_MS) return
        if (job?.isActive == true) return
        _turnedAway.value = false
        // Failures are taken and cleared before the retry starts, so anything failing during the
        // retry is recorded again.
        val cats = failedCategories.toList()
        failedCategories.removeAll(cats.toSet())
        val vod = vodFailed.also { vodFailed = false }
        val guide = guideFailed.also { guideFailed = false }
        log.add(
            "retrying what failed earlier:" + listOfNotNull(
                "the guide".takeIf { guide },
                "movies and series".takeIf { vod },
                "${cats.size} categories".takeIf { !vod && cats.isNotEmpty() },
            ).joinToString(", ", " "),
        )
        job = scope.launch {
            // A full movies-and-series reload takes the place of the per-category retry.
            if (vod) {
                loadVod(built)
            } else {
                for (c in cats) loadFirstPage(built, c)
            }
            if (guide) loadGuide(built, ready.channels)
        }
    }

    /** Moves programmes by the current guide offset. */
    private fun shifted(list: List<SourceProgramme>): List<SourceProgramme> {
        // Batches are moved by the offset current when they arrive; entries already loaded were
        // moved by the setter.
        if (guideOffset == 0L) return list
        return list.map { it.copy(start = it.start + guideOffset, stop = it.stop + guideOffset) }
    }

    internal suspend fun loadGuide(built: Source, channels: List<SourceChannel>) {
        _guideLoading.value = true
        try {
            val now = nowMillis() / 1000
            val start = nowMillis()
            val buffer = HashMap<String, MutableList<SourceProgramme>>()
            val ahead = HashMap<String, MutableList<SourceProgramme>>()
            // 43_200 s is 12 hours.
            val halfDay = now + 43_200
            // The guide keeps the next half day; later titles are kept apart when they
            // might be sports.
            val groupNames = (_state.value as? State.Ready)?.groups.orEmpty().associate { it.id to it.title }
            val sportsChannels = channels.filter { SportsTitles.sportyChannel(it.name, groupNames[it.groupId]) }
                .map { it.id }.toHashSet()
            val tvGuide = channels.map { GuideChannel(it.id, it.epgId, it.name) }
            // The window runs from 3 hours back (10_800 s) to 48 hours ahead (172_800 s).
            val total = built.streamGuide(tvGuide, now - 10_800, now + SPORTS_AHEAD_S, onBatch = { batch ->
                for (p in shifted(batch)) {
                    // Only programmes starting within the next 12 hours go into the guide. Later
                    // ones are kept only when they might be sports, and their descriptions are
                    // dropped.
                    if (p.start < halfDay) buffer.getOrPut(p.channelId) { mutableListOf() } += p
                    else if (SportsTitles.mightBe(p.title, p.category, p.channelId in sportsChannels)) {
                        ahead.getOrPut(p.channelId) { mutableListOf() } += p.copy(description = null)
                    }
                }
            }) ?: return
            // The sports titles are replaced outright, not merged.
            _sportsAhead.value = ahead.mapValues { (_, v) -> v.apply { sortBy { p -> p.start } } }
            // Fresh programmes replace the kept ones from their first start on; earlier
            // kept ones stay, so the merged lists are sorted again.
            val fresh = buffer.mapValues { (_, v) -> v.apply { sortBy { p -> p.start } } }
            // The guide is rewritten under the same lock as the offset setter and loadPast, so
            // none of these read-modify-writes loses another's changes.
            synchronized(_guide) {
                val existing = _guide.value
                _guide.value = (existing.keys + fresh.keys).associateWith { id ->
                    val new = fresh[id].orEmpty()
                    // Kept entries that end at or before the first fresh start survive; ones
                    // overlapping it are dropped. A channel with no fresh entries gets
                    // Long.MAX_VALUE, so all its kept entries stay. Kept 08–09, 09–10 and 10–11
                    // with fresh starting at 10 keeps the first two.
                    val cut = new.firstOrNull()?.start ?: Long.MAX_VALUE
                    (existing[id].orEmpty().filter { it.stop <= cut } + new)
                        .sortedBy { p -> p.start }
                }
            }
            guideAt = nowMillis()
            log.add("guide: $total programmes in ${nowMillis() - start} ms")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            guideFailed = true
            failedAt = nowMillis()
            log.add("guide failed: ${e.message}")
        } finally {
            _guideLoading.value = false
        }
    }

    @Volatile private var guideFailed = false
    @Volatile private var vodFailed = false

    internal suspend fun loadVod(built: Source) {
        try {
            val start = nowMillis()
            val categories = built.vodCategories()
            _vodCategories.value = categories
            val plan = VodLoad.order(categories, watchedIn(), skipsAhead())
            _vodLeft.value = plan.size
            val head = AtomicInteger()
            // The planned categories load a few at a time, in plan order; the rest
            // wait until opened.
            coroutineScope {
                // At most 4 workers take indexes from a shared counter, so categories start in
                // plan order. coroutineScope returns only when all of them are done.
                repeat(minOf(4, plan.size)) {
                    launch {
                        while (true) {
                            val i = head.getAndIncrement()
                            if (i >= plan.size) return@launch
                            loadFirstPage(built, plan[i])
                            // Counts down once per planned category, reaching 0 when the plan is
                            // through.
                            _vodLeft.update { it - 1 }
                        }
                    }
                }
            }
            val count = _vod.value.values.sumOf { it.size }
            // Categories left out of the plan are counted as left until opened.
            log.add("movies and series: ${categories.size} categories (${categories.size - plan.size} left until opened), $count titles in ${nowMillis() - start} ms")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Marked for the background retry.
            vodFailed = true
            failedAt = nowMillis()
            // Being turned away is flagged for screens as well as marked for retry.
            if (e is PortalTurnedAway) _turnedAway.value = true
            log.add("movies and series failed: ${e.message}")
        }
    }

    internal suspend fun loadFirstPage(built: Source, c: VodCategory) {
        // Wait while a foreground load holds the priority.
        while (!priority.mayRun()) delay(100)
        val first = try { built.vodPage(c.id, 1) } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Remembered for the next retry.
            log.add("category ${c.title} failed: ${e.message}")
            failedCategories += c
            failedAt = nowMillis()
            if (e is PortalTurnedAway) _turnedAway.value = true
            null
        }
        if (source !== built) return
        synchronized(_vod) {
            // A failed first page still stores an empty list under the id, so open() treats the
            // category as held. With no Pages entry it cannot load more; only the bulk retry
            // fetches it again. A successful fetch replaces the whole list.
            _vod.value = _vod.value + (c.id to (first?.items ?: emptyList()).map { it.copy(categoryId = c.id) })
            first?.let { _pages.value = _pages.value + (c.id to Pages(1, it.pages, it.total)) }
        }
    }

    /**
     * Loads the first page of a category that isn't loaded yet, one load per category
     * at a time.
     */
    fun open(categoryId: String) {
        val built = source ?: return
        // A category already held, including one stored empty after a failure, is not fetched
        // again here.
        if (categoryId in _vod.value) return
        val c = _vodCategories.value.find { it.id == categoryId } ?: return
        // opening.add returns false while this category's first page is already being opened.
        if (!opening.add(categoryId)) return
        scope.launch {
            try { loadFirstPage(built, c) } finally { opening.remove(categoryId) }
        }
    }

    /** A title and its category's name in display words, or the title's own facts. */
    data class Hit(val item: VodItem, val category: String?)

    /** The hit for one title, named after its category when that is known. */
    fun hit(item: VodItem): Hit {
        val category = _vodCategories.value.firstOrNull { it.id == item.categoryId }
        /**
         * Category titles are shown in title case; without a known category, the title's own facts
         * are used.
         */
        return Hit(item, category?.title?.let { titleCase(it) } ?: titleFacts(item))
    }

    /** Title search at the source, filtered by what the catalog shows. */
    suspend fun searchVod(query: String): List<Hit> {
        val built = source ?: return emptyList()
        val found = try { built.searchVod(query) } catch (e: Exception) {
            if (e is CancellationException) throw e
            log.add("search failed: ${e.message}"); emptyList()
        }
        val cats = _vodCategories.value.associateBy { it.id }
        val hidden = hiddenForEveryone()
        return found.filter { v ->
            val c = cats[v.categoryId]
            // A title whose category is unknown is shown unless the title itself is hidden.
            titleShown(v) && v.categoryId !in hidden && (c == null || categoryShown(c))
        }.map { v ->
            val c = cats[v.categoryId]?.title
            // The category's name is taken out of the title.
            v.copy(title = withoutCategory(v.title, c)) to
                (c?.let { titleCase(it) } ?: titleFacts(v))
        }.map { (item, category) -> Hit(item, category) }
    }

    /** Loaded titles, hidden categories excluded: what launchers should see. */
    fun shownVod(): Map<String, List<VodItem>> {
        val hidden = hiddenForEveryone()
        val shownCats = _vodCategories.value.filter { categoryShown(it) && it.id !in hidden }
            .map { it.id }.toSet()
        return _vod.value.filterKeys { it in shownCats }
            .mapValues { (_, list) -> list.filter { titleShown(it) } }
    }

    /** Every category of the catalog as grouping rows, hidden ones included. */
    fun bulkGroups(
        kind: VodKind,
        adult: Boolean,
        marks: Map<String, LineupSync.Marks>,
    ): List<VodGroups.Group> {
        val loaded = _vod.value
        // Titles held per category, counted by kind.
        val held = loaded.mapValues { (_, list) -> list.groupingBy { it.kind }.eachCount() }
        val cats = _vodCategories.value.map {
            VodGroups.Category(it.id, it.title, it.censored, total(it.id), it.id in loaded)
        }
        return VodGroups.list(
            kind, cats, held, adult,
            marks = marks,
            showHidden = true,
        )
    }

    /** The shown categories as grouping rows for one kind. */
    fun groups(
        kind: VodKind,
        filter: String = "",
        marks: Map<String, LineupSync.Marks> = emptyMap(),
        withHidden: Boolean = false,
        lockedOut: Boolean = false,
    ): List<VodGroups.Group> {
        val loaded = _vod.value
        val held = loaded.mapValues { (_, list) -> list.groupingBy { it.kind }.eachCount() }
        val cats = _vodCategories.value.filter { categoryShown(it) }
            .map {
                VodGroups.Category(it.id, it.title, it.censored, total(it.id), it.id in loaded)
            }
        return VodGroups.list(
            kind, cats, held, true,
            filter = filter,
            marks = marks,
            showHidden = withHidden,
            showLocked = lockedOut,
        )
    }

    /** Shown categories of one kind: by their first loaded title, else by the id prefix. */
    fun categoriesOf(kind: VodKind): List<VodCategory> {
        val loaded = _vod.value
        return _vodCategories.value.filter { categoryShown(it) }.filter { c ->
            val first = loaded[c.id]?.firstOrNull()
            if (first != null) first.kind == kind
            else c.id.startsWith(if (kind == VodKind.Series) "s:" else "m:")
        }
    }

    /** Dedup past-guide requests per channel per day. */
    private val pastAsked = concurrentSet<String>()

    /**
     * Fetches past guide entries for channels with an archive, once per channel and
     * day, and merges them into the guide, shifted into its clock.
     */
    fun loadPast(channels: List<SourceChannel>, at: Long) {
        val built = source ?: return
        // at is in seconds; at = 172_800 gives day 2.
        val day = at / 86400
        // Only channels with an archive, each at most once per day; pastAsked.add is false for
        // repeats.
        val todo = channels.filter { it.archiveHours > 0 && pastAsked.add("${it.id}@$day") }
        for (c in todo) scope.launch {
            // The source is asked in its own clock, then the answer is moved into the guide's.
            val items = runCatching { built.pastGuide(c.id, at - guideOffset) }
                .onFailure { if (it is CancellationException) throw it; pastAsked.remove("${c.id}@$day") }
                .getOrNull() ?: return@launch
            if (source !== built) return@launch
            val shifted = shifted(items)
            synchronized(_guide) {
                val list = _guide.value[c.id].orEmpty()
                // Entries whose start is already in the list are skipped; the existing entry wins.
                val merged = (list + shifted.filter { e -> list.none { it.start == e.start } })
                    .sortedBy { p -> p.start }
                _guide.value = _guide.value + (c.id to merged)
            }
        }
    }

    /** The now/next pair for a channel at an instant. */
    fun nowNext(channelId: String, at: Long = nowMillis() / 1000): Pair<SourceProgramme?, SourceProgramme?> {
        val list = _guide.value[channelId].orEmpty()
        // A programme is current from its start up to, but not including, its stop. The list is
        // expected to be sorted by start, which every merge keeps.
        val i = list.indexOfFirst { at in it.start..<it.stop }
        // Between programmes there is no current one; next is the first that starts later.
        if (i < 0) return null to (list.firstOrNull { it.start > at })
        return list[i] to list.getOrNull(i + 1)
    }

    /** Pages fetched so far per category: loaded of pages, and the server's total. */
    data class Pages(val loaded: Int, val pages: Int, val total: Int)
}
