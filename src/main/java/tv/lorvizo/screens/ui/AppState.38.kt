package tv.lorvizo.screens.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.account.Profile
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.account.SyncItem
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.ScreenLayout
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

class AppState(
    private val scope: CoroutineScope,
    val log: EventLog,
    val live: LiveSession,
    val vod: VodSession,
    val store: Store,
    private val layout: ScreenLayout,
    val account: Account,
    val library: Library,
) {
    /** Set while a chosen profile is being switched to. */
    private var completingProfileChoice = false

    companion object

    /** Stops playback, releases the panes this state owns and flushes everything to disk. */
    fun release() {
        // Playback stops before the panes and the live session are released.
        if (watching != null) vod.stop()
        // Only panes flagged as own are released here; the others are left to whoever holds them.
        multi?.screens?.filter { it.own }?.forEach { it.session.release() }
        live.release()
        store.flush()
        layout.flush()
        log.flush()
    }

    /** Pushes pending changes to the account shortly after they were made. */
    fun sendChanges(why: String) {
        if (!account.signedIn || store.pending().isEmpty()) return
        scope.launch {
            // Changes are read when the sync runs, so anything made within the half second goes
            // out in the same sync.
            delay(500)
            log.add("sync: changes leave ($why)")
            // A failed sync is only logged and never rethrown; the changes stay pending for a
            // later try.
            runCatching { account.sync() }
                .onFailure { log.add("sync ($why) failed: ${it.message}") }
        }
    }

    /** Stops playback, gives pending changes a few seconds to leave, then releases everything. */
    fun quit() {
        if (watching != null) vod.stop()
        if (account.signedIn && store.pending().isNotEmpty()) {
            log.add("sync: changes leave (quitting)")
            // This blocks the calling thread for at most four seconds; a timeout or a failure is
            // ignored and release still runs.
            runBlocking { withTimeoutOrNull(4000) { runCatching { account.sync() } } }
        }
        release()
    }

    /**
     * Resolves a "fp/id" key to the channel it stands for now, with the
     * copy picked for it and its copy group.
     */
    private fun ownChannel(sources: Map<String, HomeCatalogue>, key: String): HomeOwnChannel? {
        // A key with no '/' gives the whole key as both fp and id.
        val fp = key.substringBefore('/')
        val id = key.substringAfter('/')
        val source = sources[fp] ?: return null
        val channel = source.lineup.byId[id] ?: return null
        // Collapsing a single channel is expected to yield one pick; first() throws if it yields
        // none.
        val picked = source.lineup.copies
            .collapse(listOf(channel), { true }, source.input.copyPicks, source.lineup.byId)
            .first()
        // Example: "abc/7" whose copy group key is "g1" gives "abc/<picked id>" and "abc/g1"; with
        // no group the second key is "abc/7".
        return HomeOwnChannel(
            fp + "/" + picked.id,
            fp + "/" + (source.lineup.copies.of(id)?.key ?: id),
            source.entry,
            source.catalog,
            picked,
        )
    }

    /** Starts the episode, but only while [owner] still holds the media lease. */
    private fun startEpisode(
        owner: Any?,
        series: VodItem,
        season: VodSeason,
        episode: VodEpisode,
        queue: List<VodEpisode>,
        startMs: Long?,
        peek: Boolean,
    ) {
        // A request whose owner lost the lease meanwhile is dropped silently.
        if (owner != mediaLease()) return
        val episodeSource = catalog.source ?: return
        startWatching(
            VodSession.Title(series, season, episode, queue),
            startFrom(series, episode, startMs, peek),
            peek,
        ) { episodeSource.resolveVod(episode.play) }
    }

    /**
     * The chooser still stands for the same sign-in, scope, profile,
     * configuration and PIN, and the profile is still on the account.
     */
    private fun isCurrentChoice(chooserOwner: List<Any?>, profile: Profile): Boolean =
        chooserOwner == listOf(
            account.saved?.token,
            account.scopeGeneration,
            account.profileId,
            account.configurationRevision,
            account.me?.parentalPin,
        ) && account.saved?.profiles?.any { it == profile } == true

    private fun finishProfileChoice(profile: Profile, onNote: (String) -> Unit, chooserOwner: List<Any?>) {
        if (!isCurrentChoice(chooserOwner, profile)) return
        // The flag is cleared in finally, so it stays false even when switching throws.
        completingProfileChoice = true
        try {
            switchProfile(profile.id)
            doneWhoIsWatching()
            onNote(w.app.nowWatchingAs(profile.name))
        } finally {
            completingProfileChoice = false
        }
    }

    private fun askProfilePin(profile: Profile, chooserOwner: List<Any?>, then: () -> Unit) {
        askPin = PinAsk(w.common.pinFor(profile.name)) {
            // Checked again once the PIN is entered, since the account may have changed while the
            // prompt was open.
            if (isCurrentChoice(chooserOwner, profile)) then()
        }
    }

    /** Group id and name of a channel in a ready catalog, or null. */
    private fun channelMarks(fp: String, id: String) =
        (catalogOf(fp)?.state?.value as? Catalog.State.Ready)
            ?.channels
            ?.firstOrNull { it.id == id }
            ?.let { it.groupId to it.name }

    /** A title counts as adult when any catalog files its category as adult. */
    private fun itemMarksLookup(item: VodItem): AdultContent.Lookup {
        val adultCategory = catalogs.values.any { source ->
            source.vodCategories.value.any {
                it.id == item.categoryId &&
                    AdultContent.category(it, library.notAdult(source.sourceFp))
            }
        }
        return AdultContent.lookup(item, adultCategory)
    }
}

/**
 * Index is the position in the full remote list, so skipped entries leave gaps in the numbering.
 */
private fun List<RemotePlaylist>.entries(): List<PlaylistEntry> =
    mapIndexedNotNull { index, remote -> PlaylistEntry.of(remote, index) }

/** The stamp stored under [field] in the item's value, else the item's own updatedAt. */
private fun SyncItem.ownStamp(field: String): Long =
    ((value as? JsonObject)?.get(field) as? JsonPrimitive)?.content?.toLongOrNull() ?: updatedAt

/**
 * A stored number for the channel id wins over the channel's own number.
 */
private fun Map<String, Int>.confirmNumber(channel: SourceChannel) = this[channel.id] ?: channel.number

private fun AppState.isAdultChannel(fp: String, id: String) = adultChannel(fp, id)

private fun AppState.isAdultTitle(fp: String, item: VodItem) = adultTitle(fp, item)
