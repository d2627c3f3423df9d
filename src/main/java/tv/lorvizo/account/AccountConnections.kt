package tv.lorvizo.account

import tv.lorvizo.connections.ConnectionDiscovery
import tv.lorvizo.connections.ConnectionLease

/**
 * The leases on a playlist's connections across the account's screens, kept by the service. While
 * [playlistId] gives null (signed out, or not an account playlist) there is no one to ask: nothing is
 * requested and the answers are null. A failed request counts the same.
 */
class AccountConnections(
    private val api: AccountApi,
    private val playlistId: () -> String?,
) : ConnectionDiscovery {
    override suspend fun leases(): List<ConnectionLease>? {
        val id = playlistId() ?: return null
        return quietly { api.connectionsNow(id) }?.leases
    }

    override suspend fun hold(connection: String, slot: Int, takeOver: Boolean): Boolean? {
        val id = playlistId() ?: return null
        return quietly { api.holdConnection(id, connection, slot, takeOver) }
    }

    override suspend fun release(slot: Int) {
        val id = playlistId() ?: return
        quietly { api.releaseConnection(id, slot) }
    }
}
