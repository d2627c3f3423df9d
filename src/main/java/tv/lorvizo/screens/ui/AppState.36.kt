package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.lorvizo.controls.Watching
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.player.LiveSession

class AppState {
    private val account = Account()
    /**
     * SupervisorJob keeps one failed child, such as a hold timer, from cancelling the rest of this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val live = LiveSession(backdrop, scope, Dispatchers.Default, probe)

    private var watchingSourceFp: String? = null
    private var repeat = 0

    // Enter waits to tell a tap from a hold: the hold fires after a short delay
    // unless the key is released first.
    private var returnOwner: WatchingReturnOwner? = null
    private var returnHoldJob: Job? = null
    private var returnWaiting = false
    private var returnHeld = false

    private fun onKeyWatching(key: KeyEvent): Boolean {
        // Any keypress counts as activity.
        watchingActivity++
        // While the options or the list are open, only Escape is handled here, as Back.
        val pickerOpen = watchingLayer == Watching.Showing.Options || watchingLayer == Watching.Showing.List
        if (pickerOpen) {
            if (key.key == Key.Escape) {
                return watchingKey(Watching.Key.Back)
            }
            return false
        }
        return when {
            key.key == Key.F -> {
                toggleFullScreen()
                watchingActivity++
                true
            }
            key.key == Key.R && watchingFacts().channel -> {
                toggleRecent()
                watchingActivity++
                true
            }
            // This branch must stay ahead of the mapping below: Backspace means Last only when no
            // number is being typed.
            key.key == Key.Backspace && typedNumber.isNotEmpty() -> {
                typedNumber = typedNumber.dropLast(1)
                watchingActivity++
                if (typedNumber.isEmpty()) hideWatchingLayer()
                true
            }
            key.key == Key.Enter || key.key == Key.NumPadEnter -> {
                // Only the first press (repeat 0) snapshots the source and starts the hold timer,
                // so auto-repeat while held never restarts the wait. Repeats are still consumed.
                if (repeat == 0) {
                    returnWaiting = true
                    returnHeld = false
                    // Snapshot the source context the user can see now.
                    returnOwner = WatchingReturnOwner(
                        account.profileId,
                        watching,
                        live.channel?.id,
                        if (watching != null) watchingSourceFp else playingSourceFp,
                        watchingLayer,
                        multi,
                        watchingSession,
                    )
                    returnHoldJob?.cancel()
                    // At most one hold timer is pending. The previous one is cancelled first, so a
                    // stale timer cannot fire for an earlier press.
                    returnHoldJob = scope.launch {
                        delay(550L)
                        firePendingWatchingHold()
                    }
                }
                true
            }
            else -> {
                val mapped = when {
                    key.key == Key.Spacebar -> Watching.Key.PlayPause
                    key.key == Key.Escape -> Watching.Key.Back
                    key.key == Key.Backspace -> Watching.Key.Last
                    key.key == Key.DirectionUp -> Watching.Key.Up
                    key.key == Key.DirectionDown -> Watching.Key.Down
                    key.key == Key.DirectionLeft -> Watching.Key.Left
                    key.key == Key.DirectionRight -> Watching.Key.Right
                    key.key == Key.J -> Watching.Key.Rewind
                    key.key == Key.L -> Watching.Key.FastForward
                    key.key == Key.PageUp -> Watching.Key.ChannelUp
                    key.key == Key.PageDown -> Watching.Key.ChannelDown
                    key.key == Key.Menu -> Watching.Key.Menu
                    else -> digitOf(key.key)?.takeIf { repeat == 0 }?.let { Watching.Key.Digit(it) }
                }
                if (mapped == null) return false
                watchingKey(mapped, repeat > 0)
            }
        }
    }

    private fun moveGroup(delta: Int) {
        val ids = groupEntries().map { it.id }
        val i = ids.indexOf(groupId)
        // Clamping stops at the ends. With 3 groups and i = 2, delta +1 gives 3, which clamps to
        // 2. An unknown groupId gives i = -1, so delta +1 lands on 0.
        groupId = ids[(i + delta).coerceIn(0, ids.lastIndex)]
        highlight(liveRows(groupId).firstOrNull())
    }

    private fun moveHighlight(delta: Int) {
        val rows = liveRows(groupId)
        if (rows.isEmpty()) return
        val i = rows.indexOfFirst { isHighlighted(it) }
        // With no highlighted row, the first row is chosen whatever the delta.
        val next = if (i < 0) 0 else (i + delta).coerceIn(0, rows.lastIndex)
        highlight(rows[next])
    }

    private var landingFor by mutableStateOf<String?>(null)
    var landings by mutableStateOf(0)
        private set
    /** True while a landing is pending and no question is being asked. */
    val landingWaits: Boolean get() = landingFor != null && !asking

    companion object
}
