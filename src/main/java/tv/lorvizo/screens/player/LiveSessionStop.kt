package tv.lorvizo.screens.player

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

/**
 * Tear down a live session off the caller's thread.
 *
 * [previousSession] is cancelled and joined first. If [stoppedSession] is given, its teardown is
 * awaited; otherwise the engine is released on the worker. The status and badges are reset
 * afterwards.
 */
suspend fun LiveSession.stopSession(previousSession: Job?, stoppedSession: Job?) {
    // Joining first ensures the previous session has fully finished before this teardown starts.
    previousSession?.cancelAndJoin()
    // When stoppedSession is given, its own teardown is awaited and the engine is not released
    // here.
    if (stoppedSession != null) stoppedSession.join()
    else withContext(worker) { player.release() }
    // Reset only after teardown completes, so Idle never appears while the engine is still
    // running.
    _status.value = LiveSession.Status.Idle
    _badges.value = emptyList()
}
