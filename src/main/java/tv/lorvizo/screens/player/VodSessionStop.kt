package tv.lorvizo.screens.player

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

/**
 * Tears the current playback down: waits for [stopped] when given, otherwise stops the player on
 * the worker, then resets the status to idle and clears the badges.
 */
internal suspend fun VodSession.stop(previous: Job?, stopped: Job?) {
    previous?.cancelAndJoin()
    // A given stopped job replaces the player stop here, so the player isn't stopped twice.
    stopped?.join() ?: withContext(worker) { stopPlayer() }
    _status.value = VodSession.Status.Idle
    _badges.value = emptyList()
}
