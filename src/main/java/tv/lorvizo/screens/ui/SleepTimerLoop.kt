package tv.lorvizo.screens.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.SleepTimer
import tv.lorvizo.words.W

// A sleep timer chosen: a task polling every two seconds until it stops the
// player (and the watching, if any), showing a note when the stop is near.
internal class SleepTimerLoop(
    private val state: AppState,
    private val stopAt: Long?,
    private val scope: CoroutineScope,
) {
    suspend fun run() {
        // Set after the first warning and passed to every later tick.
        var warned = false
        while (true) {
            when (SleepTimer.tick(stopAt, nowMillis(), warned)) {
                SleepTimer.Tick.Stop -> {
                    // Clears the timer before stopping, so the choice already reads Off when
                    // playback ends.
                    state.sleepAt = 0L
                    state.sleepChoice = SleepTimer.Choice.Off
                    state.live.stop()
                    if (state.watching != null) state.stopWatching()
                    state.log.add("sleep timer: stopped")
                    return
                }
                SleepTimer.Tick.Warn -> {
                    warned = true
                    val text = W.player.sleepStoppingSoon
                    state.note = text
                    // Clearing runs on the given scope, so the eight-second wait doesn't hold up
                    // polling.
                    scope.launch { SleepNoteClear(state, text).run() }
                }
                SleepTimer.Tick.Wait -> {}
            }
            // The loop ends only on Stop or when its coroutine is cancelled.
            delay(2_000)
        }
    }
}
