package tv.lorvizo.connections

/** Words of the connections shown to people. */
object Connections {
    /** The button that takes a connection from the screen holding it. */
    const val TAKE_OVER = "Take over"
}

/** Every connection the picture could use is held by another screen; a take-over is offered. */
class ConnectionsInUse(val holders: List<String>) : Exception(
    if (holders.isEmpty()) "Every connection of this playlist is in use."
    else "Every connection of this playlist is in use (${holders.joinToString(", ")})."
)

/** Another screen took the connection this picture was playing on. */
class ConnectionTakenOver(val by: String) : Exception("$by took over this connection.")

/** The connection a device last played on, kept per device and playlist. */
interface ConnectionMemory {
    fun get(): String?
    fun set(id: String?)
}

/**
 * How long to wait: [leaseWaitMs] for a provider to let go of a stream stopped or taken over on
 * the same credentials before a new one starts there, and [queueMs] for a connection to come
 * free before a picture gives up with [ConnectionsInUse].
 */
data class ConnectionTiming(
    val leaseWaitMs: Long = 2_000,
    val queueMs: Long = 8_000,
)
