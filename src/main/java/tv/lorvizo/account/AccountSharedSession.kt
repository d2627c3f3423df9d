package tv.lorvizo.account

import java.util.concurrent.CancellationException
import tv.lorvizo.portal.SharedSession

/**
 * A portal token shared between the screens of one account through the service, for the playlist
 * [playlistId] names ([connection]: an extra connection's id, null the main one). While the lambda
 * gives null (signed out, or not an account playlist) it asks nothing. The service hands a token
 * out only while the playlist's portal-session sharing is on; failures count as no token.
 */
class AccountSharedSession(
    private val api: AccountApi,
    private val connection: String?,
    private val playlistId: () -> String?,
) : SharedSession {
    override suspend fun token(): String? {
        val id = playlistId() ?: return null
        return quietly { api.portalSession(id, connection) }?.takeIf { it.sharing }?.token
    }

    override suspend fun share(token: String) {
        val id = playlistId() ?: return
        quietly { api.sharePortalToken(id, connection, token) }
    }
}

/** [block]'s answer, or null when it failed; cancellation still cancels. */
internal suspend fun <T> quietly(block: suspend () -> T): T? = try {
    block()
} catch (e: Exception) {
    if (e is CancellationException) throw e
    null
}
