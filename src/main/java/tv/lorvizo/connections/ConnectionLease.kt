package tv.lorvizo.connections

import kotlinx.serialization.Serializable

/**
 * A screen's hold on one of a playlist's connections, as the account service keeps them for
 * every screen of the account. [connection] is "main" or an [ExtraConnection.id]; [slot] is the
 * screen within its device (0 = the main picture, then the Multi-view screens); [device] names
 * the holding device for people ("Living room"); [mine] is true for this device's own leases.
 */
@Serializable
data class ConnectionLease(
    val connection: String,
    val slot: Int = 0,
    val device: String = "",
    val mine: Boolean = false,
)

/**
 * Where a playlist's leases are kept across the account's screens (the account service). A lease
 * lasts until it is released, taken over, or left without renewal (a [hold] renews it) for longer
 * than the service allows.
 */
interface ConnectionDiscovery {
    /** Every lease on the playlist's connections; null when there is no one to ask. */
    suspend fun leases(): List<ConnectionLease>?

    /**
     * Holds (or renews) [connection] for this device's screen [slot], letting go of any other
     * connection that screen held. True when held; false when another screen holds it and
     * [takeOver] is off (with it on, the other screen loses it); null when there is no one to ask.
     */
    suspend fun hold(connection: String, slot: Int, takeOver: Boolean): Boolean?

    /** Lets go of whatever this device's screen [slot] holds. */
    suspend fun release(slot: Int)
}
