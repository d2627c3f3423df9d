package tv.lorvizo.screens.player

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Lets the current connection take over, logging a failure instead of throwing, and then opens
 * playback for [owner] at [at].
 */
internal suspend fun VodSession.takeOver(previous: Job?, at: Long, owner: VodSession.Owner) {
    previous?.cancelAndJoin()
    // A missing connection or failed takeover still lets playback open below.
    runCatching { connection?.takeOver() }.onFailure {
        log.add("couldn't take a connection over: ${it.message}")
    }
    open(at, "user", owner)
}
