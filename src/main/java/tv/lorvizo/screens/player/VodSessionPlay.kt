package tv.lorvizo.screens.player

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Waits for [previous] to be cancelled and [after] to finish, then opens playback for [owner]
 * at [startMs].
 */
internal suspend fun VodSession.playAfter(
    previous: Job?,
    after: Job?,
    owner: VodSession.Owner,
    startMs: Long,
) {
    previous?.cancelAndJoin()
    after?.join()
    // Checked only after both waits, so it sees ownership as those jobs left it.
    requireOwner(owner)
    open(startMs, "user", owner)
}
