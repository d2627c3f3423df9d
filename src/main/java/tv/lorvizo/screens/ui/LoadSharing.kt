/*
 * Queries the account by playlist id and hands the answer to caller-held Compose state.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState

import tv.lorvizo.account.RemotePlaylist

/** Loads the playlist’s current session-sharing setting. */
internal suspend fun loadSharing(
    app: AppState,
    existing: RemotePlaylist,
    sharing: MutableState<Boolean?>,
) {
    // Overwrites whatever value the state held before.
    sharing.value = app.account.portalSessionSharing(existing.id)
}
