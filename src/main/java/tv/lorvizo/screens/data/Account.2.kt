package tv.lorvizo.screens.data

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountConnections
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.ConnectionsNow
import tv.lorvizo.account.Plain
import tv.lorvizo.account.ProviderCard
import tv.lorvizo.connections.ConnectionPins
import tv.lorvizo.connections.ExtraConnection
import tv.lorvizo.connections.PlaylistConnections
import tv.lorvizo.words.w

class Account(
    private val log: EventLog,
    private val api: AccountApi,
) {

    /** The connections and pins saved for a playlist, with empty defaults for missing fields. */
    fun storedConnections(playlistId: String): PlaylistConnections? {
        val playlist = saved?.playlists?.firstOrNull { it.id == playlistId } ?: return null
        val p = playlist
        return PlaylistConnections(p.connections ?: emptyList(), p.pins ?: ConnectionPins())
    }

    /**
     * A playlist's connections as the account allows them: all of them on Plus when there are extras,
     * without the extras when the account uses more than one TV, otherwise none.
     */
    fun connections(playlistId: String): PlaylistConnections? {
        val stored = storedConnections(playlistId) ?: return null
        val account = me ?: return null
        // A Plus account with no extras falls through to the TV count.
        return if (account.plus && stored.extras.isNotEmpty()) {
            stored
        } else if (account.usage.tvs > 1) {
            stored.copy(emptyList())
        } else {
            null
        }
    }

    fun connectionLeases(playlistId: String): AccountConnections = AccountConnections(api) {
        // The check runs whenever the lambda is invoked, so it sees the sign-in state at that
        // moment. It gives null for ids without the "pl_" prefix.
        playlistId.takeIf { signedIn && it.startsWith("pl_") }
    }

    val deviceId: String?
        get() = saved?.deviceId

    /** The account's current connections for a playlist; null when signed out or on any failure. */
    suspend fun connectionsNow(playlistId: String): ConnectionsNow? {
        if (!signedIn) return null
        return runCatching { api.connectionsNow(playlistId) }.getOrNull()
    }

    /**
     * Returns null on success, otherwise a message for the user. Exceptions other than
     * AccountException and IOException reach the caller.
     */
    suspend fun setConnections(playlistId: String, extras: List<ExtraConnection>? = null, pins: ConnectionPins? = null): String? {
        return try {
            api.setConnections(playlistId, extras, pins)
            log.add("account: changed the connections of $playlistId")
            // The change is already saved, so a failed refresh is ignored and the call still
            // reports success.
            runCatching { sync() }
            null
        } catch (failure: AccountException) {
            // The server's own message comes first; the generic sentence is used only when it has
            // none.
            failure.message ?: w.account.couldntSaveItSentence
        } catch (failure: IOException) {
            Plain.reach(failure, true)
        }
    }

    val providerNotes: Boolean
        get() = me?.providerNotes ?: false

    /**
     * The provider card saved for this playlist, or an empty card when the playlist has none.
     * Null when the account has no provider notes or the playlist isn't saved.
     */
    fun providerCard(playlistId: String): ProviderCard? =
        if (!providerNotes) {
            null
        } else {
            // A saved playlist without a card gives an empty card, so null still means the
            // playlist isn't saved.
            saved?.playlists?.firstOrNull { it.id == playlistId }?.let { it.provider ?: ProviderCard() }
        }

    suspend fun setProvider(playlistId: String, fields: JsonObject): String? {
        return try {
            api.setProvider(playlistId, fields)
            runCatching { sync() }
            null
        } catch (failure: AccountException) {
            failure.message ?: w.account.couldntSaveItSentence
        } catch (failure: IOException) {
            Plain.reach(failure, true)
        }
    }

}
