/*
 * Keeps three StateFlows: popular TMDB lists per kind, TMDB ratings per title key and TMDB art per
 * title key. start launches a loop that first reads the saved files, then checks every five
 * seconds whether popular lists are due. want and wantArt go through ask, which fetches art from
 * the account. keep then stores it in both flows and schedules a delayed write of the cache.
 * lookupOf sorts each item into Open, Strict or Never, and that decides whether TMDB data is
 * fetched, counted and shown.
 */
package tv.lorvizo.screens.data

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import tv.lorvizo.account.Art
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.AdultContent.Lookup
import tv.lorvizo.platform.ioDispatcher
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.ratings.PopularList
import tv.lorvizo.ratings.PopularTitle
import tv.lorvizo.ratings.Rating
import tv.lorvizo.ratings.Ratings
import tv.lorvizo.ratings.TitleKey
import tv.lorvizo.ratings.TitleMatch
import tv.lorvizo.ratings.TmdbRating
import tv.lorvizo.screens.compat.concurrentMap
import tv.lorvizo.screens.compat.concurrentSet
import tv.lorvizo.screens.compat.isFile
import tv.lorvizo.screens.compat.readText
import tv.lorvizo.screens.compat.writeText
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/** Source ratings plus TMDB ratings and art for VOD titles. */
class TitleRatings(
    private val account: Account,
    dir: File,
    private val log: EventLog,
    private val active: () -> Boolean = { true },
) {
    // SupervisorJob keeps one failed fetch or save from cancelling the scope's other coroutines.
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val dir = File(dir, "ratings")
    private val json = Json { ignoreUnknownKeys = true }

    private val _popular = MutableStateFlow<Map<VodKind, PopularList>>(emptyMap())
    val popular: StateFlow<Map<VodKind, PopularList>> = _popular
    private val _tmdb = MutableStateFlow<Map<String, TmdbRating>>(emptyMap())
    val tmdb: StateFlow<Map<String, TmdbRating>> = _tmdb
    private val _art = MutableStateFlow<Map<String, TmdbArt>>(emptyMap())
    val art: StateFlow<Map<String, TmdbArt>> = _art

    // Set by keep and by load. ask skips keys stamped within KEEP_MS, and saveSoon writes only
    // keys that have a stamp here.
    private val checkedAt = concurrentMap<String, Long>()
    // Keys with a fetch in flight. A failed add is what stops a second launch for the same key.
    private val asking = concurrentSet<String>()
    // At most three account.art calls run at once, and the rest wait for a permit.
    private val gate = Semaphore(3)
    // Once set it is never cleared, so start launches the loop at most once.
    private var refresher: Job? = null
    // The pending delayed write. Each saveSoon cancels it and starts a new one.
    private var saver: Job? = null

    /** Which lookup an item gets, consulted on every call. */
    @Volatile var lookupOf: (VodItem) -> AdultContent.Lookup = { AdultContent.lookup(it, false) }
    /** Keys TMDB confirmed as the same title on the Strict route. */
    private val verified = concurrentSet<String>()
    /** When a Strict lookup (or a refused match) last asked TMDB about a key.
     *  Not saved, and kept apart from [checkedAt]. */
    private val strictAt = concurrentMap<String, Long>()

    /** Whether an item may show through at all: Strict waits for TMDB. */
    private fun shows(item: VodItem, key: String): Boolean = when (lookupOf(item)) {
        // Open shows any art that was kept, Strict only art for keys confirmed through learned or
        // ask, and Never shows none.
        Lookup.Open -> true
        Lookup.Strict -> key in verified
        Lookup.Never -> false
    }

    fun start() {
        synchronized(this) {
            // The check sits inside synchronized, so concurrent calls cannot both launch a loop.
            if (refresher != null) return
            refresher = scope.launch {
                load()
                // Holds the previous round's sign-in state. In the first signed-in round it is
                // false, so the pull is unforced and fresh files are kept. Later pulls come at
                // least six hours apart with force true.
                var signedIn = false
                var lastAsked = 0L
                while (true) {
                    val now = nowMillis()
                    // First pull right away, on signing in, then every six hours.
                    if (active() && account.signedIn && (!signedIn || now - lastAsked >= POPULAR_EVERY_MS)) {
                        refreshPopular(force = signedIn)
                        lastAsked = now
                    }
                    signedIn = account.signedIn
                    delay(5_000)
                }
            }
        }
    }

    // The map parameters default to the current flow values, so a caller already collecting the
    // flows can pass its own snapshot.
    fun rating(item: VodItem, tmdb: Map<String, TmdbRating> = _tmdb.value, popular: Map<VodKind, PopularList> = _popular.value): Rating? =
        when (lookupOf(item)) {
            // Open: TMDB stands wherever it has a match.
            // Never: the title is the source's word alone, and the
            // TMDB map is never asked.
            Lookup.Never -> Ratings.choose(item.rating, item.votes, null)
            // Strict: a TMDB entry counts only once its key is verified.
            Lookup.Strict -> {
                val key = key(item)
                Ratings.choose(item.rating, item.votes, tmdb[key]?.takeIf { key in verified })
            }
            // With no TMDB entry under the key, this falls back to a title match in the popular
            // list for the item's kind.
            Lookup.Open -> Ratings.choose(
                item.rating,
                item.votes,
                tmdb[key(item)] ?: popular[item.kind]?.match(titleKey(item))?.tmdbRating,
            )
        }

    // Art is looked up by key and then filtered by shows, so a Never item always gets null.
    fun artOf(item: VodItem, kept: Map<String, TmdbArt> = _art.value): TmdbArt? = kept[key(item)]?.takeIf { shows(item, key(item)) }

    /** A rating for [item] is wanted: ask TMDB unless it already has one. */
    fun want(item: VodItem) {
        if (!active()) return
        // The rating check uses the current flows, so a source rating or a known TMDB rating means
        // no fetch.
        if (item.kind != VodKind.Catchup && lookupOf(item) != Lookup.Never && rating(item) == null) ask(item)
    }

    /** Art for [item] is wanted: ask TMDB even when a source rating is here. */
    fun wantArt(item: VodItem) {
        if (!active()) return
        // ask still skips keys checked recently or already being fetched.
        if (item.kind != VodKind.Catchup && lookupOf(item) != Lookup.Never) ask(item)
    }

    /**
     * TMDB's art for [item] came in: keep it if the item's lookup allows it.
     * Strict marks the key verified.
     */
    fun learned(item: VodItem, art: Art) {
        if (item.kind == VodKind.Catchup) return
        val lookup = lookupOf(item)
        // Art that is not allowed is dropped, and no timestamp is recorded for it here.
        if (!AdultContent.allows(lookup, item, art)) return
        // The key is marked verified before keep publishes the new maps, so collectors that react
        // to the art flow already see it as shown.
        if (lookup == Lookup.Strict) verified += key(item)
        keep(key(item), art)
    }

    private fun ask(item: VodItem) {
        val lookup = lookupOf(item)
        if (lookup == Lookup.Never) return
        val key = key(item)
        // Strict reads its own timestamps, so an earlier Open fetch of the same key does not stop
        // a Strict one.
        val at = if (lookup == Lookup.Strict) strictAt[key] else checkedAt[key]
        // For example, a key checked three days ago is under the seven-day KEEP_MS and is skipped.
        if (at != null && nowMillis() - at < KEEP_MS) return
        // The time check runs before asking.add, so a skipped call never leaves a key behind in
        // asking.
        if (!account.signedIn || !asking.add(key)) return
        scope.launch {
            try {
                gate.withPermit {
                    // A null result records nothing, so the next want for this key asks again.
                    account.art(item)?.let {
                        if (!AdultContent.allows(lookup, item, it)) {
                            // A refused match is stamped in strictAt whatever the lookup. A later
                            // Strict ask therefore waits KEEP_MS, while an Open ask, which reads
                            // checkedAt, does not.
                            strictAt[key] = nowMillis()
                            return@withPermit
                        }
                        if (lookup == Lookup.Strict) {
                            verified += key
                            strictAt[key] = nowMillis()
                        }
                        keep(key, it)
                    }
                }
            } finally {
                // Runs on failure and cancellation too, so the key can be asked again.
                asking.remove(key)
            }
        }
    }

    private fun keep(key: String, art: Art) {
        // The stamp comes first so the write that saveSoon schedules includes this key.
        checkedAt[key] = nowMillis()
        _tmdb.update { it + (key to TmdbRating(art.rating, art.votes)) }
        // The rating and the art for a key are both replaced whole, so a null logo or backdrop
        // overwrites one held before.
        _art.update { it + (key to TmdbArt(logo = art.logo, backdrop = art.backdrop)) }
        saveSoon()
    }

    private suspend fun refreshPopular(force: Boolean) {
        dir.mkdirs()
        for (kind in listOf(VodKind.Movie, VodKind.Series)) {
            // A kind already held in memory is only fetched again once its
            // file has aged out, unless forced.
            val name = kind.name.lowercase()
            val file = File(dir, "popular-$name.json")
            // A kind is skipped only when the call is not forced, its file is under six hours old
            // and a list for it is already in memory.
            if (!force && file.isFile && nowMillis() - file.lastModified() < POPULAR_EVERY_MS && _popular.value[kind] != null) continue
            val mediaType = if (kind == VodKind.Movie) "movie" else "tv"
            // A null or empty reply leaves the previous list in place.
            val got = account.popular(mediaType) ?: continue
            if (got.titles.isEmpty()) continue
            _popular.value = _popular.value + (kind to PopularList(got.titles))
            // Kept in memory even if the write fails.
            runCatching { file.writeText(json.encodeToString(ListSerializer(PopularTitle.serializer()), got.titles)) }
            log.add("popular $name: ${got.titles.size} titles from TMDB")
        }
    }

    private fun load() {
        val lists = buildMap {
            for (kind in listOf(VodKind.Movie, VodKind.Series)) {
                val name = kind.name.lowercase()
                val file = File(dir, "popular-$name.json")
                if (!file.isFile) continue
                runCatching { json.decodeFromString(ListSerializer(PopularTitle.serializer()), file.readText()) }
                    .onSuccess { put(kind, PopularList(it)) }
            }
        }
        _popular.value = lists + _popular.value // anything fresher already landed wins
        // A missing or unreadable file gives an empty map.
        val kept = runCatching {
            json.decodeFromString(MapSerializer(String.serializer(), Kept.serializer()), File(dir, TMDB_FILE).readText())
        }.getOrNull().orEmpty()
        val now = nowMillis()
        // An entry stamped eight days ago is dropped, while one stamped two days ago is kept and
        // its stamp goes back into checkedAt.
        val fresh = kept.filterValues { now - it.at < KEEP_MS }
        for ((key, entry) in fresh) checkedAt[key] = entry.at
        // held is on the right, so entries kept before load finished override the file's entries.
        _tmdb.update { held -> fresh.mapValues { TmdbRating(it.value.average, it.value.votes) } + held }
        _art.update { held -> fresh.mapValues { TmdbArt(it.value.logo, it.value.backdrop) } + held }
    }

    private fun saveSoon() = synchronized(this) {
        saver?.cancel()
        saver = scope.launch {
            delay(2_000) // calm intake's burst into one write
            val art = _art.value
            // Keys without a checkedAt stamp are left out of the file.
            val kept = _tmdb.value.mapNotNull { (key, rating) ->
                val at = checkedAt[key] ?: return@mapNotNull null
                key to Kept(rating.average, rating.votes, at, art[key]?.logo, art[key]?.backdrop)
            }.toMap()
            try {
                dir.mkdirs()
                File(dir, TMDB_FILE).writeText(json.encodeToString(MapSerializer(String.serializer(), Kept.serializer()), kept))
            } catch (e: Exception) {
                // Cancellation is rethrown, so a write ended by a newer saveSoon ends quietly
                // instead of being logged.
                if (e is CancellationException) throw e
                log.add("ratings: couldn't keep TMDB's ratings: ${e.message}")
            }
        }
    }

    // The saved form of one key. Missing fields decode to defaults, and a missing at is 0, which
    // the freshness check in load drops.
    @Serializable private data class Kept(val average: Double? = null, val votes: Int? = null, val at: Long = 0, val logo: String? = null, val backdrop: String? = null)

    data class TmdbArt(val logo: String?, val backdrop: String?)

    companion object {
        private const val TMDB_FILE = "tmdb.json"
        /**
         * 6 × 60 × 60,000 ms is 21,600,000 ms, which is six hours.
         */
        private const val POPULAR_EVERY_MS = 6 * 60 * 60_000L
        /**
         * 7 × 24 × 60 × 60,000 ms is 604,800,000 ms, which is seven days.
         */
        private const val KEEP_MS = 7 * 24 * 60 * 60_000L

        /**
         * Used only to match an item against a popular list.
         */
        fun titleKey(item: VodItem) = TitleKey(item.title, item.year, item.tmdbId)

        /**
         * Series map to "tv" and every other kind to "movie". This key indexes ratings, art,
         * timestamps and verification.
         */
        fun key(item: VodItem) = TitleMatch.key(if (item.kind == VodKind.Series) "tv" else "movie", item.title, item.year, item.tmdbId)
    }
}
