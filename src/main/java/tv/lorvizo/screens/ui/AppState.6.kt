package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.nav.NavStack
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.settings.LastPlace
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.w

class AppState(
    private val log: EventLog, private val local: Local, private val given: SourceConfig?,
    private val live: LiveSession, private val store: Store, private val prefs: Prefs,
    private val account: Account, private val nav: NavStack<Step, Unit>,
    private val places: Places, private val titleRoutes: SnapshotStateMap<Page, VodRoute>,
) {
    // Which playlist the Change playlist… sheet is editing right now: null for none, "new" for
    // a new one.
    var editingPlaylist by mutableStateOf<String?>(null)

    var checkOnOpen = false

    // The pending setup check, if any.
    var setupCheck by mutableStateOf<String?>(null)

    // Whether the one-time terms screen is showing; newPlaylist sets it when signed out and
    // the current terms aren't accepted yet.
    var askingTerms by mutableStateOf(false)

    // Switches the playlist on show. With keepAll off and that playlist's catalog already on
    // show, only the chosen playlist preference is updated.
    fun choosePlaylist(
        entry: PlaylistEntry,
        keepAll: Boolean = true,
    ) {
        if (!ordinaryAllowed) return
        // With keepAll off and this playlist's catalog already on show, only the preference
        // changes, saved with allPlaylists off; navigation and routes stay as they are.
        if (!keepAll && catalogs[entry.id] === catalog) {
            val fp = catalog.sourceFp
            if (fp.isNotEmpty()) prefs.choosePlaylist(fp, false)
            return
        }
        // An id with no catalog, or the catalog already on show, changes nothing.
        val next = catalogs[entry.id] ?: return
        if (next === catalog) return
        // Playback stops before the catalog is swapped.
        if (watching != null) stopWatching()
        current = entry
        catalog = next
        groupId = "@all"
        highlighted = null
        movieRoute = null
        seriesRoute = null
        // Routes, places and the nav stack are cleared so nothing keeps pointing into the previous
        // catalog.
        titleRoutes.clear()
        places.clear()
        nav.reset(Step(page))
        if (account.signedIn) account.choosePlaylist(entry.id)
        val fp = next.sourceFp
        // An empty source fingerprint leaves the preference untouched; all playlists stays on only
        // when keepAll is set and it was already on.
        if (fp.isNotEmpty()) prefs.choosePlaylist(fp, keepAll && prefs.allPlaylists)
        log.add("playlist on show: ${entry.name}")
    }

    // "All playlists on Home": the chosen playlist stays remembered, falling back to the
    // current catalog's source.
    fun chooseAllPlaylists() {
        if (!ordinaryAllowed) return
        // An empty fingerprint becomes null, so nothing empty is stored as the chosen playlist.
        prefs.choosePlaylist(prefs.chosenPlaylist ?: catalog.sourceFp.ifEmpty { null }, true)
        log.add("playlist on show: all playlists on Home")
    }

    // Whether Home mixes all playlists; LastPlace decides from the count and the preferences.
    val homeMixes: Boolean
        get() =
            LastPlace.homeMixes(
                playlistCount = playlists.size,
                allPlaylists = prefs.allPlaylists,
                chosenPlaylist = prefs.chosenPlaylist,
            )

    // every stored playlist when Home mixes them, otherwise just the current one
    val scoped: List<PlaylistEntry>
        get() = if (homeMixes) playlists else listOfNotNull(current)

    fun addPlaylist(
        config: SourceConfig,
        name: String? = null,
    ) {
        local.savePlaylist(config, name)
        playlistChanged()
        page = Page.LiveTv
    }

    fun changePlaylist() {
        if (!ordinaryAllowed) return
        // Live playback stops before the local playlist is forgotten.
        live.stop()
        local.forgetPlaylist()
        playlistChanged()
    }

    fun reload() {
        if (!ordinaryAllowed) return
        catalog.update("update now")
    }

    // true when there is nothing to play yet: a signed-in account with no playlists and none
    // given at launch, or no local config when signed out
    val needsSetup: Boolean
        get() = account.saved?.let { it.playlists.isEmpty() && given == null } ?: (config == null)

    // Answers the portal check as part of setup.
    suspend fun checkFromPhone() {
        answerPortalCheck(setup = true)
    }

    fun newPlaylist() {
        if (!ordinaryAllowed) return
        // Signed out and the current terms not accepted yet: ask for them first.
        if (!account.signedIn && prefs.termsAccepted != Legal.firstRunVersions()) {
            askingTerms = true
        } else {
            editingPlaylist = "new"
        }
    }

    // Records acceptance of the current terms and opens the new-playlist sheet.
    fun acceptTerms() {
        prefs.termsAccepted = Legal.firstRunVersions()
        log.add("terms: accepted ${prefs.termsAccepted} (I accept, to set up on this Mac)")
        askingTerms = false
        editingPlaylist = "new"
    }

    // Adds or saves a playlist: locally when signed out, otherwise through the account.
    // Returns an error message, or null on success.
    suspend fun savePlaylist(
        existing: RemotePlaylist?,
        name: String,
        config: SourceConfig,
        colour: Int,
        offsetMin: Int,
        enabled: Boolean = existing?.enabled ?: true,
        updateHours: Int = existing?.updateHours ?: 24,
    ): String? {
        if (!account.signedIn) {
            addPlaylist(config, name)
            // Signed out, the offset goes to the first playlist after the list is rebuilt.
            playlists.firstOrNull()?.let { setGuideOffset(it, offsetMin) }
            return null
        }
        return try {
            val saved =
                if (existing == null) {
                    account.addPlaylist(
                        name = name,
                        config = config,
                        colour = colour,
                    )
                } else {
                    account.savePlaylist(
                        existing.copy(
                            name = name,
                            colour = colour,
                            enabled = enabled,
                            updateHours = updateHours,
                            config = Json.parseToJsonElement(SourceConfig.encode(config)),
                        ),
                    )
                }
            log.add("playlist ${if (existing == null) "added" else "saved"}: ${saved.name} (${config.kindLabel})")
            // Sync runs before playlistChanged so the rebuilt list includes the saved playlist.
            account.sync()
            playlistChanged()
            // If the saved playlist isn't in the list yet, its offset is written straight to the
            // store under guideOffset plus its id.
            playlists.firstOrNull { it.id == saved.id }
                ?.let { setGuideOffset(it, offsetMin) }
                ?: store.put("local", "device", "guideOffset:${saved.id}", JsonPrimitive(offsetMin))
            null
        } catch (e: Exception) {
            // Rethrown so cancelling the caller's coroutine propagates instead of turning into an
            // error message.
            if (e is CancellationException) throw e
            (if (e is AccountException && e.plusRequired) {
                w.app.moreThanOnePlaylistWithPlus
            } else {
                e.message ?: w.app.couldntSaveIt
            })
        }
    }

    suspend fun deletePlaylist(p: RemotePlaylist): String? =
        try {
            account.deletePlaylist(p.id)
            log.add("playlist deleted: ${p.name}")
            account.sync()
            playlistChanged()
            null
        } catch (e: Exception) {
            // Same cancellation rule as in savePlaylist.
            if (e is CancellationException) throw e
            e.message ?: w.app.couldntDeleteIt
        }

    companion object
}
