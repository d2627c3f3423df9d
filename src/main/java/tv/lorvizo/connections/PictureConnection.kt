package tv.lorvizo.connections

import tv.lorvizo.source.Source
import tv.lorvizo.source.StreamRequest

/**
 * One screen's hold on a connection of its playlist: screen [slot] (0 = the main picture, then
 * the Multi-view screens), playing from whatever [source] is at the time. A playlist without
 * extra connections has nothing to lease, and everything here passes straight through.
 */
class PictureConnection(private val slot: Int, private val source: () -> Source?) {
    private val connected: ConnectedSource? get() = source() as? ConnectedSource

    /**
     * The stream [block] resolves, on a connection leased for this screen; [StreamRequest.waitedMs]
     * includes the wait for it. Throws [ConnectionsInUse] when none comes free.
     */
    suspend fun resolve(block: suspend () -> StreamRequest): StreamRequest {
        val cs = connected ?: return block()
        val (connection, waited) = cs.lease(slot, this)
        val request = cs.on(connection, block)
        return request.copy(waitedMs = request.waitedMs + waited)
    }

    /** The picture stopped: the connection is free for another screen. */
    suspend fun stop() {
        connected?.release(slot, this, settle = false)
    }

    /** Lets go and returns once the provider has let go of the stream too. */
    suspend fun stopped() {
        connected?.release(slot, this, settle = true)
    }

    /** The title stopped playing on this screen. */
    suspend fun stoppedWatching() {
        connected?.release(slot, this, settle = false)
    }

    /** The connection this screen plays on, by name, or the address that answered. */
    fun addressNow(): String? {
        val s = source() ?: return null
        return (s as? ConnectedSource)?.heldName(slot, this) ?: s.addressNow()
    }

    /** Who took this screen's connection, or null while it is still this screen's. */
    suspend fun playing(): String? = connected?.takenBy(slot, this)

    /** Takes the connection this screen wants from the screen holding it. */
    suspend fun takeOver() {
        connected?.takeOver(slot, this)
    }

    /**
     * After a player error: whether playback can go on on another connection, now held.
     * Throws [ConnectionsInUse] or [ConnectionTakenOver] when it can't.
     */
    suspend fun trouble(started: Boolean): Boolean = connected?.trouble(slot, this, started) ?: false
}
