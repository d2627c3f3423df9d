package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState

import tv.lorvizo.account.RemotePlaylist

/** Delete the playlist, then close the editor on success. */
internal suspend fun deletePlaylistAndClose(app: AppState, existing: RemotePlaylist, error: MutableState<String?>) {
    // deletePlaylist returns an error message, or null when the delete succeeded.
    error.value = app.deletePlaylist(existing)
    // On failure the editor stays open so the error can be shown.
    if (error.value == null) app.editingPlaylist = null
}
