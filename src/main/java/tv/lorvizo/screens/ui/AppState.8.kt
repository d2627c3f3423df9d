package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.AdultHub
import tv.lorvizo.lineup.HubSearch
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

// Members used here but declared in other parts of the class:
//   val catalogs: Map<String, Catalog>
//   val ordinaryAllowed: Boolean
//   val watching: VodSession.Title?
//   var unlocked: Set<String>
//   val limits: ProfileLimits
//   val hubName: String
//   val hubNeedsPin: Boolean
//   fun hubChannels(): List<HubChannels>
//   fun hubTitles(kind: VodKind): List<HubTitles>
//   fun adultTitle(fp: String, item: VodItem): Boolean
//   fun setAskPin(ask: PinAsk?)
//   private fun startFrom(item: VodItem, episode: VodEpisode, startMs: Long?, peek: Boolean): Long
//   fun startFrom(target: Page, route: VodRoute?)
//   fun stopWatching()
//   class HubTitles
//   class PinAsk
class AppState(
    private val scope: CoroutineScope,
    val parental: Parental,
) {

    /** A hub row of live channels from one playlist. */
    class HubChannels(val entry: PlaylistEntry, val heading: String, val channels: List<SourceChannel>)

    /** One episode of a series, with the season it belongs to. */
    class HubEp(val season: VodSeason, val episode: VodEpisode)

    // --- the adult hub ---------------------------------------------------
    /** Opens the adult hub, asking for the PIN first when the hub needs one.
     *  Whatever is playing is stopped before the hub page opens. */
    fun openHub() { if (!ordinaryAllowed) return; if (!limits.hubOn) return; if (!hubNeedsPin) { if (watching != null) stopWatching(); startFrom(Page.Adult, null); return }; setAskPin(PinAsk(w.common.pinFor(hubName)) { pin -> parental.verify(pin).also { if (it == null) { unlocked = unlocked + "adult-hub"; if (watching != null) stopWatching(); startFrom(Page.Adult, null) } } }) }

    /** Whether [item] from the source [fp] is hidden: the hub is on and
     *  the title counts as adult there. */
    fun hubHides(fp: String, item: VodItem) = limits.hubOn && adultTitle(fp, item)

    /** The same test without a known source: censored titles, or titles
     *  that any catalog counts as adult. */
    fun hubHides(item: VodItem) = limits.hubOn && (item.censored || catalogs.values.any { adultTitle(it.sourceFp, item) })

    var hubTabIndex by mutableStateOf(0)
    fun hubTab(i: Int) { hubTabIndex = i }
    var hubQuery by mutableStateOf("")

    /** Every live channel in the hub's sources whose name matches the
     *  query, listed once per playlist and channel. */
    fun hubChannelsFound(): List<Pair<PlaylistEntry, SourceChannel>> =
        hubChannels().flatMap { r -> r.channels.map { r.entry to it } }
            .filter { AdultHub.matches(it.second.name, hubQuery) }
            .distinctBy { it.first.id to it.second.id }

    /** Every title in the hub's sources whose name matches the query, or,
     *  for series, that has matching episodes read so far. Listed once per
     *  playlist and title. Reading the tick keeps the result in step with
     *  the episode search. */
    fun hubTitlesFound(kind: VodKind): List<Pair<PlaylistEntry, VodItem>> = hubEpisodeTick.let {
        // Each row is flattened into playlist and title pairs, so the same title in two playlists
        // counts twice.
        hubTitles(kind).flatMap { r -> r.titles.map { r.entry to it } }
            .filter { (entry, item) -> AdultHub.matches(item.title, hubQuery) || (kind == VodKind.Series && hubEpisodeHits(entry, item).isNotEmpty()) }
            .distinctBy { it.first.id to it.second.id }
    }

    // --- the hub's episode search ------------------------------------------
    /** Every episode the hub has read so far, keyed by source and series. */
    internal val hubEpisodes = mutableMapOf<Pair<String, String>, List<HubEp>>()
    /** Bumped as episode lists come in, so whatever reads it follows along. */
    var hubEpisodeTick by mutableStateOf(0); internal set
    /** Progress of the episode search: series read and series to read. */
    var hubEpisodesDone by mutableStateOf(0); internal set
    var hubEpisodesTotal by mutableStateOf(0); private set
    private var hubEpisodeJob: Job? = null
    var hubEpisodeFocus by mutableStateOf<String?>(null)

    /** The episodes of [series] read so far that match the hub query. */
    fun hubEpisodeHits(entry: PlaylistEntry, series: VodItem): List<HubEp> =
        HubSearch.episodeHits(hubEpisodes[entry.id to series.id].orEmpty(), hubQuery) { it.episode.title }

    // --- result kinds switched off -----------------------------------------
    var hubOff by mutableStateOf(setOf<HubSearch.Kind>())

    /** Hit count per kind. */
    fun hubCounts(): Map<HubSearch.Kind, Int> = mapOf(
        HubSearch.Kind.Live to hubChannelsFound().size,
        HubSearch.Kind.Films to hubTitlesFound(VodKind.Movie).size,
        HubSearch.Kind.Series to hubTitlesFound(VodKind.Series).size,
    )

    /** Reads the episodes of the hub's series in the background. Only one
     *  read runs at a time, and series already read are skipped. */
    fun hubSearchEpisodes() {
        // A second call while a read is running returns here, leaving the progress counts as they
        // were.
        if (hubEpisodeJob?.isActive == true) return
        // A series listed in several rows of one playlist is read only once.
        val all = hubTitles(VodKind.Series).flatMap { r -> r.titles.map { r.entry to it } }.distinctBy { it.first.id to it.second.id }
        // Series already stored are skipped. A series whose playlist had no catalog was never
        // stored, so it is tried again on the next call.
        val todo = all.filter { (e, s) -> (e.id to s.id) !in hubEpisodes }
        // Progress counts series already read plus those still to read. With 3 read and 5 new,
        // total is 8 and done starts at 3.
        hubEpisodesTotal = hubEpisodes.size + todo.size; hubEpisodesDone = hubEpisodes.size
        // With nothing new, done equals total and no job starts.
        if (todo.isEmpty()) return
        hubEpisodeJob = scope.launch {
            for ((entry, series) in todo) {
                // A playlist without a catalog is skipped without bumping done, so done then stays
                // below total.
                val row = catalogs[entry.id] ?: continue
                val seasons = row.seasons(series)
                // An empty season list is still stored, marking the series as read.
                hubEpisodes[entry.id to series.id] = seasons.flatMap { season -> season.episodes.map { ep -> HubEp(season, ep) } }
                // The tick is bumped only after the list is stored, so hubTitlesFound and
                // hubEpisodeHits see the new episodes when they run again.
                hubEpisodesDone++
                hubEpisodeTick++
            }
        }
    }

    /** Loads the rest of every whole category the hub shows only in part. */
    fun hubLoadRest() {
        for (kind in listOf(VodKind.Movie, VodKind.Series)) for (r in hubTitles(kind)) {
            // Only whole categories holding fewer titles than their total are asked for more.
            // Categories shown only in part by design are left as they are.
            if (r.wholeCategory && r.titles.size < r.total) catalogs[r.entry.id]?.loadMore(r.categoryId, true)
        }
    }

}
