package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.AdultHub
import tv.lorvizo.lineup.ProfileLimits
import tv.lorvizo.lineup.moved
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.words.W

class AppState(
    private val scope: CoroutineScope,
    catalog: Catalog,
    onSettingsOpened: () -> Unit = {},
) {
    val log: EventLog = EventLog(60)
    val prefs: Prefs = Prefs()
    val account: Account = Account(
        log = log,
        onProfileChanged = ::playlistChanged,
        onSignedIn = onSettingsOpened,
    )
    val library: Library = Library(catalog, prefs)
    val parental: Parental = Parental(account, log)

    private val ready: Catalog.State.Ready?
        get() = catalog.state.value as? Catalog.State.Ready

    var unlocked: Set<String> by mutableStateOf(setOf<String>())

    // A signed-in profile marked for kids.
    val kids: Boolean get() = account.signedIn && account.profile?.kids == true

    // The library's limits for this profile, with the adult hub switched by the preference.
    val limits: ProfileLimits
        get() =
            library.limits(kids).copy(
                canSeeAdultHub = prefs.adultHub,
            )

    val hubName: String
        get() = AdultHub.name(prefs.adultHubName, W.settings.adultHubDefaultName)

    fun setAdultHub(on: Boolean) {
        prefs.adultHub = on
        log.add("hub: ${if (on) "on" else "off"}")
        // Leaves the adult page so it is not left open with the hub switched off.
        if (!on && page == Page.Adult) page = Page.Home
        if (account.signedIn) scope.launch { account.sync() }
    }

    fun setAdultHubName(name: String) {
        prefs.adultHubName = AdultHub.cleanName(name)
        if (account.signedIn) scope.launch { account.sync() }
    }

    /**
     * Whether opening the hub asks for the PIN.
     */
    val hubNeedsPin: Boolean
        get() = AdultHub.asksPin(parental.state.hasPin, "adult-hub" in unlocked)

    /**
     * Moves a playlist by [by] places and saves the changed positions, then syncs the account.
     */
    fun movePlaylist(id: String, by: Int): Job =
        scope.launch {
            val order = account.saved?.playlists.orEmpty().sortedBy { it.position }.map { it.id }
            // When moved gives null, nothing is saved or synced.
            val moved = moved(order, id, by) ?: return@launch
            runCatching {
                account.saved?.playlists.orEmpty().forEach { list ->
                    val want = moved.indexOf(list.id)
                    // Each list's new position is its index in the moved order, and unchanged
                    // lists are skipped.
                    if (want != list.position) account.reorderPlaylist(list, want)
                }
            }.onFailure { say(W.app.couldntMoveIt(it.message)) }
            account.sync()
            playlistChanged()
        }

    // Puts the chosen playlist first, renumbers the others and makes it the current one.
    fun keepPlaylist(id: String): Job =
        scope.launch {
            // Sorting is stable, so the chosen list moves ahead of every list with a position of
            // zero or more and the rest keep their order. For example, positions a=0, b=1, c=2
            // with c kept give c, a, b, renumbered 0, 1, 2.
            val all = account.saved?.playlists.orEmpty().sortedBy { if (it.id == id) -1 else it.position }
            runCatching {
                // Only lists whose position actually changes are rewritten.
                all.forEachIndexed { at, list -> if (list.position != at) account.reorderPlaylist(list, at) }
            }.onFailure { say(W.app.couldntChangeIt(it.message)) }
            account.choosePlaylist(id)
            log.add("playlists: ${all.firstOrNull()?.name} stays on")
            account.sync()
            playlistChanged()
        }

    companion object
}
