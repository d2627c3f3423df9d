package tv.lorvizo.screens.data

import kotlinx.serialization.json.JsonObject
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.HistoryOffer
import tv.lorvizo.account.ParentalPin
import tv.lorvizo.account.Profile
import tv.lorvizo.account.RemotePlaylist

class Account(private val log: EventLog, private val api: AccountApi) {

    /** Answer a history offer: set it aside, and if [bring] is true ask the account service to
     *  restore the playlist's earlier history, then pull fresh. Failures are only logged. */
    suspend fun answerHistory(offer: HistoryOffer, bring: Boolean) {
        // Set aside before branching, so it happens whether the history is brought back or not,
        // and even when the restore below fails.
        setAside(offer)
        if (!bring) { log.add("account: started ${offer.name} fresh, its earlier history left aside"); return }
        // A fresh pull runs only after the restore call succeeds. A failed restore is logged and
        // leaves the cached account as it was.
        runCatching { talk { need().restorePlaylistHistory(offer.playlistId) } }
            .onSuccess { r -> log.add("account: brought back ${r.restored} things for ${offer.name}"); sync() }
            .onFailure { log.add("account: couldn't bring back ${offer.name}'s history: ${it.message}") }
    }

    /** Push a playlist edit to the account's copy. */
    suspend fun savePlaylist(p: RemotePlaylist): RemotePlaylist = talk {
        need().updatePlaylist(p.id, p)
    }

    suspend fun deletePlaylist(id: String) { talk { need().deletePlaylist(id) } }

    suspend fun checkPin(profileId: String, pin: String): Boolean = need().checkPin(profileId, pin)

    // --- Parental PIN controls. ---

    /** Check the parent PIN. */
    suspend fun checkParentalPin(pin: String) { need().checkParentalPin(pin) }

    /** Set (or change) the parent PIN. */
    suspend fun setParentalPin(pin: String, current: String?): ParentalPin = need().setParentalPin(pin, current)

    /** Remove the parent PIN. */
    suspend fun removeParentalPin(current: String?) { need().removeParentalPin(current) }

    /** Apply a parental-PIN change to the cached account and persist it. */
    fun parentalChanged(p: ParentalPin) {
        // With no cached account, saved stays null, but write() still runs.
        saved = saved?.let { it.copy(me = it.me.copy(parentalPin = p)) }
        write()
    }

    // --- Profile CRUD. Each call pushes the change to the account service, then re-fetches the
    // account so the profile list is current. ---

    /** Create a new profile and refresh the profile list. */
    suspend fun createProfile(name: String, color: String, kids: Boolean): Profile {
        // If creation throws, the reload is skipped. The profile returned is the one create gave
        // back, not the one from the refreshed list.
        val p = need().createProfile(name, color, kids)
        reloadProfiles()
        return p
    }

    /** Update fields on an existing profile and refresh the profile list. */
    suspend fun updateProfile(id: String, changes: JsonObject): Profile {
        val p = need().updateProfile(id, changes)
        reloadProfiles()
        return p
    }

    /** Delete a profile and refresh the profile list. */
    suspend fun deleteProfile(id: String, currentPin: String?) {
        // The list is reloaded only when the delete returns without throwing.
        need().deleteProfile(id, currentPin)
        reloadProfiles()
    }

    /** Re-fetch the account so profile changes show up. */
    private suspend fun reloadProfiles() {
        sync()
    }
}
