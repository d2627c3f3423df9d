package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState

import tv.lorvizo.account.RemotePlaylist

/** Applies a session-sharing toggle; reverts the switch on failure. */
internal suspend fun applySharing(
    app: AppState,
    existing: RemotePlaylist,
    want: Boolean,
    sharing: MutableState<Boolean?>,
) {
    if (!app.account.setPortalSessionSharing(existing.id, want)) {
        // The switch already shows want, so storing !want restores it after a failed update.
        sharing.value = !want
    }
}
