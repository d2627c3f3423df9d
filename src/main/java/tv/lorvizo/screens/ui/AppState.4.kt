package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import tv.lorvizo.account.PlaylistRoom
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.lineup.Hidden
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Store
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

class AppState(
    private val scope: CoroutineScope,
    private val log: EventLog,
    private val local: Local,
    private val given: SourceConfig?,
    private val store: Store,
    private val account: Account,
    private val library: Library,
    private val marks: Marks,
    val parental: Parental,
) {
    var guideKeys by mutableStateOf(0)
        private set

    var showcase by mutableStateOf<VodItem?>(null)

    var settingsSection by mutableStateOf("")

    var managingGroups by mutableStateOf(false)

    var managePinIn by mutableStateOf(false)

    var manageGroup by mutableStateOf<String?>(null)

    var editingHome by mutableStateOf(false)

    var pickingHomeChannels by mutableStateOf(false)

    // Bumped each time the home picker closes.
    var homeStartRevision by mutableStateOf(0)

    var homePickReturn by mutableStateOf(false)

    fun openHomePicker() {
        if (!ordinaryAllowed) return
        // Editing is switched off first so the editor and the picker are never open together.
        editingHome = false
        pickingHomeChannels = true
    }

    fun closeHomePicker(returnToOwn: Boolean = true) {
        pickingHomeChannels = false
        homePickReturn = returnToOwn
        homeStartRevision++
    }

    val homeVisible: Boolean
        get() = page == Page.Home && routeOf(Page.Home) == null && !filled && !fullScreen &&
            watching == null && !asking && !landing && !landingWaits && !needsSetup &&
            familyHelpSheet == null

    // A kids profile with a parental PIN has to enter it before the home can be edited.
    fun editHome() {
        if (!ordinaryAllowed) return
        if (kids && parental.state.hasPin) {
            setAskPin(
                PinAsk(w.common.parentalPin, w.app.toChangeHomeOf(account.profile?.name)) { pin ->
                    parental.verify(pin).also { if (it == null) editingHome = true }
                }
            )
        } else {
            editingHome = true
        }
    }

    var timeTravel by mutableStateOf(false)
        private set

    var query by mutableStateOf("")

    var searchFieldFocused = false

    var searchPlaylist by mutableStateOf<String?>(null)

    private var landing = false

    private fun newCatalog(): Catalog = Catalog(scope, log).also { c ->
        c.categoryShown = { cat -> !kids || cat.id !in c.hiddenForEveryone() }
        c.titleShown = { item -> !marks.hidden(item.id) }
        // Movie and series groups that the profile's limits hide.
        c.hiddenForEveryone = {
            val marks = store.of("", "vodgroup").associate { it.key to (it.value as? JsonObject) }
            listOf(VodKind.Movie, VodKind.Series).flatMap { k ->
                VodGroups.marksOf(marks, c.sourceFp, k)
                    .filterValues { m -> Hidden.category(false, m, limits.lockedOut) }
                    .keys
            }.toSet()
        }
        // Unlike hiddenForEveryone, this uses the plain hidden mark whatever the limits, and also
        // skips any group missing from the not-adult set.
        c.skipsAhead = {
            val marks = store.of("", "vodgroup").associate { it.key to (it.value as? JsonObject) }
            val hidden = listOf(VodKind.Movie, VodKind.Series).flatMap { k ->
                VodGroups.marksOf(marks, c.sourceFp, k)
                    .filterValues { it.hidden }
                    .keys
            }.toSet()
            val notAdult = library.notAdult(c.sourceFp)
            val skips: (VodCategory) -> Boolean = { cat -> cat.id in hidden || cat.id !in notAdult }
            skips
        }
        // How many watched places of the current source fall in each group.
        c.watchedIn = {
            library.places()
                .filter { it.fp == c.sourceFp }
                .groupingBy { it.catId }
                .eachCount()
        }
    }

    // The playlists to offer and how many of them fit: the given source, the account's, or the local one.
    private fun entries(): Pair<List<PlaylistEntry>, Int> {
        fun usable(list: List<RemotePlaylist>): List<PlaylistEntry> =
            list.mapNotNull { PlaylistEntry.remote(it) }

        val a = given?.let { listOf(PlaylistEntry.given(it)) }
        // A given source overrides everything: the account's and the local playlists are never
        // offered while it is set, and the count is 1.
        if (a != null) return a to 1
        val s = account.saved
        if (s != null) {
            // Disabled playlists are dropped after sorting by order; remote entries that
            // PlaylistEntry.remote rejects are dropped as well.
            val e = s.playlists.sortedBy { it.order }.filter { it.enabled }
            val mine = PlaylistRoom.room(s.me)
            // The count comes from the account's room for this profile, not from the list size, so
            // it can be smaller or larger than the list.
            return usable(e) to mine
        }
        val l = local.playlist()?.let { PlaylistEntry.local(it, local.playlistName()) }
        // With no local playlist the list is empty but the count is still 1.
        return listOfNotNull(l) to 1
    }
}
