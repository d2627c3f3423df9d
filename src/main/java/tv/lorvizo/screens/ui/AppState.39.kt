package tv.lorvizo.screens.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonBuilder
import tv.lorvizo.account.CheckStep
import tv.lorvizo.connections.PlaylistConnections
import tv.lorvizo.follow.Follow
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.AdultTrail
import tv.lorvizo.lineup.ChannelMark
import tv.lorvizo.lineup.GroupMark
import tv.lorvizo.lineup.LineupInputs
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.nav.NavStack
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.GuideFeed
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.SourceLineup
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodLoad
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

class AppState(
    private val scope: CoroutineScope,
    private val store: Store,
    private val prefs: Prefs,
    private val log: EventLog,
    private val library: Library,
    private val nav: NavStack<Step, Unit>,
    private val adultNames: Set<String>,
) {

    class HubEp(val season: VodSeason, val episode: VodEpisode)

    /** Whether [next] takes the place of [top] on the stack: same page, both category grids or both details. */
    private fun replacesTop(top: Step, next: Step): Boolean =
        top.page == next.page && (top.route is VodRoute.Category && next.route is VodRoute.Category ||
            top.route is VodRoute.Details && next.route is VodRoute.Details)

    /** Keeps every remembered key except grid and details ones that aren't the current step's. */
    private fun keepsStepKey(key: String): Boolean =
        !key.startsWith("grid:") && !key.startsWith("details:") || key == stepKey(nav.top)

    private fun showsCategory(c: Catalog, cat: VodCategory): Boolean {
        /**
         * Limits are read once so both checks below judge against the same value.
         */
        val l = limits
        /**
         * A category is shown only when the adult limits allow it and it isn't hidden for this
         * source.
         */
        return l.shows(AdultContent.category(cat, library.notAdult(c.sourceFp))) &&
            !l.hidesCategory(c.sourceFp, cat.id)
    }

    private fun showsItem(it: VodItem): Boolean = limits.shows(it.censored)

    private fun skipsCategory(notAdult: Set<String>, hidden: Set<String>, cat: VodCategory): Boolean =
        VodLoad.skips(AdultContent.category(cat, notAdult), cat.id in hidden)

    private fun lineupLoaded(e: PlaylistEntry, l: SourceLineup) {
        scope.launch { lineupArrived(e, l) }
    }

    private fun withConnections(e: PlaylistEntry, extras: PlaylistConnections, main: Source): Source =
        connected(e, main, extras)

    private fun openMain(e: PlaylistEntry, c: SourceConfig, i: Int): Source = openAt(e, c, "main", i)

    private fun entryName(it: PlaylistEntry): CharSequence = it.name

    /**
     * For example, connection "main" at index 0 logs "portal: msg", and connection "x" at index 2
     * logs "portal (x) (backup 2): msg".
     */
    private fun logPortal(connection: String, index: Int, message: String) {
        log.add(
            "portal" + (if (connection == "main") "" else " ($connection)") +
                (if (index == 0) "" else " (backup $index)") + ": " + message
        )
    }

    private fun openAddressed(e: PlaylistEntry, connection: String, i: Int, cc: SourceConfig): Source =
        openAt(e, cc, connection, i)

    private fun logAddressed(e: PlaylistEntry, message: String) {
        log.add("${e.name}: $message")
    }

    private fun openConnection(e: PlaylistEntry, id: String, c: SourceConfig): Source = addressed(e, c, id)

    private fun logConnected(e: PlaylistEntry, message: String) {
        log.add("${e.name}: $message")
    }

    /** An episode hit's title. */
    private fun hubEpTitle(ep: HubEp): String = ep.episode.title

    /** When a live row was added: its own time, else the earliest of its copies' times. */
    private fun firstAdded(added: Map<String, Long>, row: LiveRow): Long? =
        added[row.key] ?: row.lineup.copies.of(row.channel.id)?.ids
            ?.mapNotNull { added["${row.fp}/$it"] }
            ?.minOrNull()

    /**
     * Channels without a mark or sort key get Int.MAX_VALUE, so they sort after every marked
     * channel.
     */
    private fun channelSortKey(input: LineupInputs, it: SourceChannel): Int =
        input.channelMarks[it.id]?.sortKey ?: Int.MAX_VALUE

    /**
     * Channels missing from the position map share position 0.
     */
    private fun channelPosition(positions: Map<String, Int>, it: SourceChannel): Int = positions[it.id] ?: 0

    private fun channelId(it: SourceChannel): String = it.id

    private fun configureCopyJson(builder: JsonBuilder) {
        // Fields in the stored JSON that the copy type doesn't declare are skipped instead of
        // failing the decode.
        builder.ignoreUnknownKeys = true
    }

    private fun candidateName(it: SourceChannel): String = it.name

    private fun checkLine(it: CheckStep): CharSequence = "${it.step} ${it.state}: ${it.title}"

    private fun logSetupCheck(message: String) {
        log.add("setup check: $message")
    }

    private fun logGuideReport(message: String) {
        log.add("guide report: $message")
    }

    private fun feedLine(f: GuideFeed): CharSequence =
        f.label + " " + (if (f.ok) "${f.listings.size} listings" else "failed (${f.error})")

    private fun isFavouriteId(favs: Set<String>, id: String): Boolean = id in favs

    private fun vodGroupSaved(kindName: String, id: String): Boolean = store.get("", kindName, id) != null

    private fun vodGroupsSaved(kindName: String, id: String): Boolean = store.get("", kindName, id) != null

    private fun movedTo(position: Int, it: LineupSync.Marks): LineupSync.Marks = it.copy(position = position)

    /** A blank name clears the custom one. */
    private fun renamedGroup(name: String, it: GroupMark): GroupMark = it.copy(name.trim().ifEmpty { null })

    private fun renamedChannel(name: String, it: ChannelMark): ChannelMark = it.copy(name.trim().ifEmpty { null })

    private fun renamedChannelCopy(name: String, it: ChannelMark): ChannelMark =
        it.copy(name.trim().ifEmpty { null })

    private fun groupHidden(hidden: Boolean, it: GroupMark): GroupMark = it.copy(hidden = hidden)

    private fun channelHidden(hidden: Boolean, it: ChannelMark): ChannelMark = it.copy(hidden = hidden)

    private fun channelCopyHidden(hidden: Boolean, it: ChannelMark): ChannelMark = it.copy(hidden = hidden)

    private fun groupLocked(locked: Boolean, it: GroupMark): GroupMark = it.copy(locked = locked)

    private fun playTitleFrom(item: VodItem, startMs: Long?, peek: Boolean) {
        val source = catalog.source ?: return
        val from = startFrom(item, null, startMs, peek)
        // The lease is taken before launching, so playIfStillOwner can later tell whether
        // something else claimed the media meanwhile.
        val owner = mediaLease() ?: return
        scope.launch { playNow(item, owner, from, peek, source) }
    }

    /** Plays only if nothing else took the media since the question was asked. */
    private fun playIfStillOwner(owner: Any?, play: (Boolean) -> Unit, peek: Boolean) {
        // Equality, not identity: a null lease matches a null owner.
        if (owner == mediaLease()) {
            play(peek)
        }
    }

    private fun fromBeginning(it: Follow): Follow = it.copy(null, null, false)

    /** Nothing to do with the outcome. */
    private fun ignoreProfileResult(message: String) = Unit

    /**
     * With no adult names there is nothing to scrub, so the line is returned unchanged.
     */
    private fun scrubLine(line: String): String =
        if (adultNames.isEmpty()) line else AdultTrail.scrub(adultOut, line, adultNames)

    /** Saves the watching place; past 95% a title counts as watched. */
    private fun onProgress(t: VodSession.Title, pos: Long, len: Long) {
        // Reference check: progress reported for a title other than the one now being watched is
        // dropped, as is all progress when ordinary playback isn't allowed.
        if (!ordinaryAllowed || watching !== t) return
        if (t.catchup == null) {
            val place = t.episode?.let { library.doneAt(t.item, t.season, it) }
                ?: library.placeOf(t.item, t.episode)
            // Read before savePlace so that finished runs only on the step from unwatched to
            // watched, not on every later tick past 95%.
            val was = place?.watched ?: false
            // With a one-hour title (len 3,600,000 ms) this becomes true from pos 3,420,000. A
            // zero or negative length never counts as watched.
            val done = len > 0L && pos >= len * 95 / 100
            library.savePlace(t.item, pos, len, done, t.season, t.episode, peek = peeking)
            // A peek still saves its place, flagged as a peek, but never marks the episode started
            // or the title finished.
            if (!peeking) {
                t.episode?.let { library.startedEpisode(t.item, it) }
            }
            if (done && !was && !peeking) {
                finished(t)
            }
        } else {
            // Catch-up titles keep their place through the recording path and skip the library
            // watched logic.
            keepRecordingPlace(t, pos)
        }
        // An episode watched past two minutes joins My List, if the setting asks for it.
        if (t.episode != null && pos > 120000L && prefs.addWatchedToList &&
            !library.inMyList(t.item) && AdultTrail.keeps(adultOut, adultTitle(catalog.sourceFp, t.item))
        ) {
            // Only done when the title isn't already in My List and the adult trail keeps it.
            library.setMyList(t.item, true)
            say(w.app.addedTo(w.common.myList))
        }
    }

    private fun onReport(kind: String, summary: String) {
        scope.launch { reported(kind, summary) }
    }

    private fun onRefused(c: SourceChannel) {
        // Stored as "sourceFp:channelId", so the same channel id from different sources stays
        // distinct.
        prefs.refusedChannel = "${catalog.sourceFp}:${c.id}"
    }

    companion object
}
