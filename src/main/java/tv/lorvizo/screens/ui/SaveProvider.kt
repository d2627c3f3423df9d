package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import tv.lorvizo.account.ProviderCard

/** Persists only the changed fields (trimmed), then reports the outcome and clears the saving flag. */
internal suspend fun saveProvider(
    app: AppState,
    playlistId: String,
    fields: SnapshotStateMap<String, String>,
    card: ProviderCard,
    message: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Send only what actually changed (trimmed).
    val changed = fields.filter { (k, v) -> v != card.field(k) }
    // The comparison uses untrimmed text, so " a" against "a" counts as changed and is sent as
    // "a".
    val body = JsonObject(changed.mapValues { JsonPrimitive(it.value.trim()) })
    message.value = app.account.setProvider(playlistId, body)
    // Cleared only after the call returns; with no changes, an empty object is still sent.
    saving.value = false
}
