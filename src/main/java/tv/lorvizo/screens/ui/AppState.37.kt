package tv.lorvizo.screens.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.settings.StartPlace
import tv.lorvizo.source.VodKind

class AppState(
    private val scope: CoroutineScope,
    private val log: EventLog,
    private val prefs: Prefs,
    val account: Account,
) {
    /**
     * A pending playlist switch; the landing joins it first so it lands in the catalog that switch
     * leaves.
     */
    private var switching: Job? = null
    private var syncedForLanding = false
    private var landing = false
    private var plainGroup: String? = null

    // --- Start-on: honoring "Landing place" once, at the media lease ------------------------

    // Tunes the channel numbered `number` when one is given, otherwise lands on the start place.
    suspend fun startOn(number: Int?) {
        val owner = mediaLease() ?: run {
            landingFor = null // no media lease: nothing to land
            return
        }
        // --play: tune the number, report when the list has no such channel.
        if (number != null) {
            landingFor = null
            val ready = catalog.state.first { it is Catalog.State.Ready } as? Catalog.State.Ready
                ?: return
            requireMediaLease(owner)
            val channel = ready.channels.firstOrNull { it.number == number }
            if (channel != null) {
                play(channel)
                setPage(Page.LiveTv)
            } else {
                log.add("--play: no channel $number")
            }
            return
        }
        // No number: land on the start place, once a pending playlist switch is done.
        if (asking) return
        val why = landingFor ?: return
        switching?.join()
        requireMediaLease(owner)
        // When signed in, sync the account once before the prefs are read, waiting at most 1.5 s.
        if (account.signedIn && !syncedForLanding) {
            // Set before the sync starts, so a sync that times out is not started again on the
            // next call.
            syncedForLanding = true
            val synced = scope.launch { account.sync() }
            // Only the join is timed: after 1.5 s the sync keeps running in `scope` and the prefs
            // are read as they stand.
            withTimeoutOrNull(1500) { synced.join() }
            // The media lease is re-checked after each suspending wait, so later steps run only
            // while `owner` still holds it.
            requireMediaLease(owner)
        }
        val last = prefs.lastPlace
        // A last channel the provider refused is not brought back at start.
        val refused = last != null && prefs.refusedChannel == "${last.source}:${last.channel}"
        if (refused) {
            val name = last?.name ?: last?.channel
            log.add("$why: the provider refused $name last time; back in its list instead")
        }
        val landed = StartPlace.land(
            prefs.startOnLastChannel,
            prefs.startPlace, prefs.startPlaceAt,
            last, prefs.lastPlaceAt, refused,
        )
        // A landing that belongs to another playlist switches to that playlist instead of
        // landing in the current one.
        val homeFp = when (landed) {
            is StartPlace.Landing.Channel -> landed.channel.source
            is StartPlace.Landing.Browse -> landed.source
            is StartPlace.Landing.Title -> landed.source
            StartPlace.Landing.Home -> null
        }
        if (homeFp != null && homeFp != catalog.sourceFp) {
            // Matching is by fingerprint, and the current catalog is skipped by identity even if
            // another entry shares its fingerprint.
            playlists.firstOrNull { catalogs[it.id]?.sourceFp == homeFp && catalogs[it.id] !== catalog }
                ?.let { home ->
                    choosePlaylist(home)
                    // `landingFor` is left set, so the landing stays pending for the playlist
                    // being switched to.
                    return
                }
        }
        // With adult content hidden, wait on the catalog state before landing anywhere but home,
        // so the landing can be checked against it.
        if (adultOut && landed != StartPlace.Landing.Home) {
            catalog.state.first { it is Catalog.State.Ready }
        }
        requireMediaLease(owner)

        // Landings on adult content are swapped for plain ones (see plainLanding).
        val routed = plainLanding(landed)
        // `landing` stays true while land() runs and is reset whichever way it ends.
        landing = true
        try {
            land(routed, why)
            // Cleared only when land() returns normally; if it throws, the landing and the sync
            // flag stay pending for a retry.
            landingFor = null
            syncedForLanding = false
        } finally {
            landing = false
        }
    }

    // While adult content is hidden, turns a landing on adult content into a landing on its
    // plain list: a channel into the whole live list, a title into its screen, an adult group
    // or category into a plain one.
    private fun plainLanding(to: StartPlace.Landing): StartPlace.Landing {
        if (!adultOut) return to
        return when (to) {
            is StartPlace.Landing.Channel ->
                if (adultChannel(to.channel.source, to.channel.channel)) {
                    StartPlace.Landing.Browse(StartPlace.Screen.Live, to.channel.source, "@all")
                } else {
                    to
                }
            is StartPlace.Landing.Title ->
                if (adultTitle(to.source ?: "", to.item)) {
                    StartPlace.Landing.Browse(
                        if (to.item.kind == VodKind.Series) StartPlace.Screen.Series else StartPlace.Screen.Movies,
                        to.source,
                        null,
                    )
                } else {
                    to
                }
            is StartPlace.Landing.Browse -> {
                val group = to.group
                // Groups are checked only against the current catalog; a browse landing on another
                // source passes unchanged.
                if (group != null && to.source == catalog.sourceFp) {
                    if (to.screen == StartPlace.Screen.Live && adultGroup(group)) {
                        to.copy(group = plainGroup ?: "@all")
                    } else if (to.screen != StartPlace.Screen.Live && adultCategory(group)) {
                        to.copy(group = null)
                    } else {
                        to
                    }
                } else {
                    to
                }
            }
            StartPlace.Landing.Home -> to
        }
    }
}
