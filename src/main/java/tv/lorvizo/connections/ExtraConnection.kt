package tv.lorvizo.connections

import kotlinx.serialization.Serializable

/**
 * One more set of credentials for a playlist's provider, saved with the playlist on the account.
 * Each connection carries one stream at a time, so a household with several of them can watch on
 * several screens. Only the fields its protocol uses are set: [username] and [password] for an
 * Xtream panel, [mac] for a portal, [url] for a playlist address of its own.
 *
 * [id] is stable and never "main", the name of the playlist's own credentials.
 */
@Serializable
data class ExtraConnection(
    val id: String,
    val name: String = "",
    val username: String? = null,
    val password: String? = null,
    val mac: String? = null,
    val url: String? = null,
)

/**
 * The connection a device or a profile always uses, by connection id ("main" or an
 * [ExtraConnection.id]). A device's pin wins over its profile's.
 */
@Serializable
data class ConnectionPins(
    val devices: Map<String, String> = emptyMap(),
    val profiles: Map<String, String> = emptyMap(),
) {
    fun pinFor(deviceId: String?, profileId: String?): String? =
        deviceId?.let { devices[it] } ?: profileId?.let { profiles[it] }
}

/** A playlist's extra connections and pins. Its text form changes with any of them. */
data class PlaylistConnections(
    val extras: List<ExtraConnection>,
    val pins: ConnectionPins = ConnectionPins(),
) {
    fun pinFor(deviceId: String?, profileId: String?): String? = pins.pinFor(deviceId, profileId)
}
