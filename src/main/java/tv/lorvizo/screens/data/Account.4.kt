package tv.lorvizo.screens.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.DeviceStart
import tv.lorvizo.account.DeviceToken
import tv.lorvizo.account.HistoryOffer
import tv.lorvizo.account.LastPlayed
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.source.SourceConfig

class Account internal constructor(
    private val store: Store,
    private val log: EventLog,
    private var onAuthorityChanged: () -> Unit,
    private val lastPlayed: LastPlayed,
    private val api: AccountApi,
) {
    private var identityGeneration = 0L

    suspend fun emailSignIn(start: DeviceStart, email: String, code: String, accepted: Map<String, String>) =
        signedIn(need().deviceEmail(start.deviceCode, email, code, accepted))

    private suspend fun signedIn(t: DeviceToken) {
        pending = null
        // Read before saved is replaced below, since saved is never null after that.
        val wasUnlinked = saved == null
        // Stays raised while the saved identity is swapped, and is lowered before listeners are
        // told.
        resolvingIdentity = true
        identityGeneration++
        changedScope()
        saved = Saved(
            deviceToken = t.deviceToken,
            deviceId = t.device.id,
            deviceName = t.device.name,
            account = t.account,
            lastPlayed = lastPlayed.value,
        )
        configuration = KidsConfiguration(emptyList(), false)
        resolvingIdentity = false
        onAuthorityChanged()
        write()
        log.add("signed in as a screen of the account (${t.device.name})")
        sync()
        // A device that had nothing saved before adopts the profile the account's
        // screen already holds, then syncs again for it.
        if (wasUnlinked) saved?.profileId?.ifEmpty { null }?.let { store.adopt(it); sync() }
    }

    /** Switch to an existing profile of the account. Unknown ids are ignored. */
    fun chooseProfile(id: String) {
        // Choosing the current profile again changes nothing and writes nothing.
        if (saved?.profileId == id) return
        // Also returns when nothing is saved or profiles is null, because null != false; only an
        // id in the list goes on.
        if (saved?.profiles?.none { it.id == id } != false) return
        changedScope()
        saved = saved?.copy(profileId = id)
        onAuthorityChanged()
        write()
    }

    /** Point this screen at a different playlist. */
    fun choosePlaylist(id: String) {
        // With nothing saved this stays null, and unlike a profile change, scope and authority are
        // left alone.
        saved = saved?.copy(playlistId = id)
        write()
    }

    /** Move one of the account's lists to a new position. */
    suspend fun reorderPlaylist(p: RemotePlaylist, position: Int) {
        need().updatePlaylist(p.id, p.copy(position = position))
    }

    /** Make another list of the account.
     *
     *  If the new list looks like a playlist removed before, the history it could
     *  bring back is kept as an offer. */
    suspend fun addPlaylist(name: String, config: SourceConfig, color: Int): RemotePlaylist =
        talk { need().addPlaylist(name, color, config) }
            .also { offerHistory(it) }

    /** Offers of history from removed playlists, kept as observable state. */
    var historyOffers by mutableStateOf<List<HistoryOffer>>(emptyList())
        private set

    private fun offerHistory(made: RemotePlaylist) {
        val offer = HistoryOffer.of(made) ?: return
        log.add("account: ${made.name} looks like a playlist removed before " +
            "(${offer.items} things to offer back)")
        // A new list is assigned rather than mutated, so observers see the change; equal offers
        // can appear twice.
        historyOffers = historyOffers + offer
    }

    /**
     * Removes the first equal offer; an offer not in the list leaves it unchanged.
     */
    fun setAside(offer: HistoryOffer) { historyOffers = historyOffers - offer }
}
