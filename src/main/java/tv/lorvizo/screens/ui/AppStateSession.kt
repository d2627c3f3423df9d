package tv.lorvizo.screens.ui

import kotlinx.serialization.json.JsonPrimitive

import tv.lorvizo.portal.SessionStore
import tv.lorvizo.screens.data.PlaylistEntry

// The portal token kept per playlist entry in the local device store.
class AppStateSession(
    private val state: AppState,
    connection: String,
    entry: PlaylistEntry,
    index: Int,
) : SessionStore {
    // Keyed by entry id, by connection unless it is "main", and by index unless it is 0.
    private val key: String =
        (if (connection == "main") "portalToken:${entry.id}" else "portalToken:${entry.id}:$connection") +
            if (index == 0) "" else "@$index"

    /**
     * Reads and writes go to the device store each time, so sessions with the same key share one
     * token.
     */
    override var token: String?
        get() = (state.store.get("local", "device", key)?.value as? JsonPrimitive)?.content
        set(v) {
            // Setting null passes null to the store for this key.
            state.store.put("local", "device", key, v?.let { JsonPrimitive(it) })
        }
}
