package tv.lorvizo.screens.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.DeviceStart
import tv.lorvizo.screens.platform.DeviceInfo

/**
 * The account this device belongs to, and the calls it makes to the account
 * backend: device pairing, email sign-in, provider records and portal sessions.
 */
class Account(
    private val log: EventLog,
    private val device: DeviceInfo,
    private val api: AccountApi,
) {
    /** The device flow last started by [start]. */
    var pending: DeviceStart? by mutableStateOf(null)
        /**
         * Changed only by start; held as Compose state so readers recompose when a new flow
         * begins.
         */
        private set

    // Code returned by the last emailCode call.
    var lastDevCode: String? = null
        private set

    suspend fun reportProvider(
        playlistId: String,
        expires: String?,
        maxConnections: Int?,
    ) {
        // Nothing to report when the provider gave neither value, so no card lookup or save
        // happens.
        if (expires == null && maxConnections == null) return
        val card = providerCard(playlistId) ?: return
        // An unchanged pair is neither saved nor logged again, so repeated reports of the same
        // values stay quiet.
        if (card.reported?.expires == expires &&
            card.reported?.maxConnections == maxConnections
        ) {
            return
        }
        val err = setProvider(playlistId, api.reportedFields(expires, maxConnections))
        // A refused save is named in the log line.
        log.add(
            "account: $playlistId's provider says it runs out " +
                "${expires ?: "(not said)"}, ${maxConnections ?: "?"} connections" +
                (err?.let { " (not saved: $it)" } ?: ""),
        )
    }

    // Whether the portal session of a `pl_` playlist is shared; null when signed
    // out, for other playlists, or when the request fails.
    suspend fun portalSessionSharing(playlistId: String): Boolean? {
        if (!signedIn || !playlistId.startsWith("pl_")) return null
        // Any thrown failure of the request turns into null instead of reaching the caller.
        return runCatching { api.portalSession(playlistId).sharing }.getOrNull()
    }

    /** Returns whether the server accepted the change. */
    suspend fun setPortalSessionSharing(playlistId: String, on: Boolean): Boolean {
        // Same guard as portalSessionSharing: refused without making a request.
        if (!signedIn || !playlistId.startsWith("pl_")) return false
        val res = runCatching { api.setPortalSessionSharing(playlistId, on) }
        // Only an accepted change is logged; a failed one just returns false.
        if (res.isSuccess) {
            log.add("account: sharing the portal's session ${if (on) "on" else "off"} for $playlistId")
        }
        return res.isSuccess
    }

    /** Starts the device flow for this device and keeps it as [pending]. */
    suspend fun start(name: String = device.name, model: String = device.model): DeviceStart =
        need().deviceStart(name, model, device.appVersion).also { pending = it }

    /** One poll. Returns whether the sign-in happened. */
    suspend fun poll(start: DeviceStart): Boolean {
        // No token yet means no sign-in on this poll; the caller may poll again with the same
        // start.
        val token = need().deviceToken(start.deviceCode) ?: return false
        signedIn(token)
        return true
    }

    /** Whether the backend offers email sign-in. */
    suspend fun emailSignInOpen(): Boolean = need().emailSignInOpen()

    /** Asks for an email sign-in code and keeps the returned code in [lastDevCode]. */
    suspend fun emailCode(email: String): String? =
        need().emailStartForDevCode(email).also { lastDevCode = it }

}
