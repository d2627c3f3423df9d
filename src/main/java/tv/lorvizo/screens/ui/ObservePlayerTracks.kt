package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.player.VideoEngine

/**
 * Track list + stream facts for the Options submenus, polled every 500 ms while the owner
 * still holds the options.
 */
internal suspend fun observePlayerTracks(
    scope: CoroutineScope,
    owner: AppState.OptionsOwner,
    app: AppState,
    nowMs: MutableLongState,
    audio: MutableState<Pair<List<VideoEngine.Track>, Int>>,
    subtitles: MutableState<Pair<List<VideoEngine.Track>, Int>>,
    facts: MutableState<VideoEngine.StreamFacts?>,
) {
    // Stops once the scope is cancelled or another owner takes the options.
    while (scope.isActive && owner == app.optionsOwner()) {
        nowMs.longValue = nowMillis()
        // Read the tracks and stream facts on the worker, off the UI thread.
        val fetched = withContext(app.live.worker) { loadPlayerTracks(app, owner) }
        // Re-check the owner after the worker hop, so tracks read for a replaced owner never
        // overwrite the new owner's state.
        if (fetched != null && app.optionsOwnerValid(owner)) { audio.value = fetched.first; subtitles.value = fetched.second; facts.value = fetched.third }
        delay(500)
    }
}
