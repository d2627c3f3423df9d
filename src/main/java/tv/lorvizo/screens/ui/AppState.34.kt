package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.lorvizo.controls.Watching
import tv.lorvizo.nav.GuideColumn
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.player.LiveSession

class AppState(
    private val scope: CoroutineScope,
    private val live: LiveSession,
    private val prefs: Prefs,
    private val hint: HintController,
) {
    /** How many key-down events have been seen for each key still held. */
    private val held = mutableMapOf<Key, Int>()
    /** A first Left press in the guide waits for its release before moving to the groups. */
    private var leftWaiting = false
    var searchFieldFocused = false
    /** Repeat count of the key currently being handled; 0 for a fresh press. */
    private var repeat = 0

    /** Channel number typed so far. */
    var typedNumber by mutableStateOf("")
        private set

    private var numberJob: Job? = null

    private var returnOwner: WatchingReturnOwner? = null
    private var returnHoldJob: Job? = null
    private var returnWaiting = false
    private var returnHeld = false

    fun onKey(pressed: KeyEvent): Boolean {
        // When ordinary keys are not allowed, all press tracking is reset so a later key-up cannot
        // finish a press that began here. The event is left unhandled.
        if (!ordinaryAllowed) {
            held.clear()
            leftWaiting = false
            returnHoldJob?.cancel()
            returnOwner = null
            returnWaiting = false
            returnHeld = false
            return false
        }
        if (pressed.type == KeyEventType.KeyDown) {
            hint.keyPressed()
        }
        // The hint still sees the key-down, but the preview gets the key, and tracking is reset
        // just as above.
        if (profilePreviewOpen) {
            held.clear()
            leftWaiting = false
            returnHoldJob?.cancel()
            returnOwner = null
            returnWaiting = false
            returnHeld = false
            return false
        }
        // The layout mapping applies only outside watching. Watching keys use the event as
        // pressed.
        val event = if (watchingActive) pressed else asLaidOut(pressed)
        if (event.type == KeyEventType.KeyUp) {
            // Forgetting the key on release means its next key-down counts as a fresh press
            // (repeat 0).
            held.remove(event.key)
            // A waiting Enter is settled on release: the return happens here only if the hold
            // timer did not already mark it as held. The release is always consumed.
            if (watchingActive && returnWaiting &&
                (event.key == Key.Enter || event.key == Key.NumPadEnter)
            ) {
                returnHoldJob?.cancel()
                if (!returnHeld && validWatchingReturnOwner()) performWatchingReturn(held = false)
                returnOwner = null
                returnWaiting = false
                returnHeld = false
                return true
            }
            // A single tapped Left switches to the groups only on release. A held Left clears the
            // wait and travels back in time instead.
            if (event.key == Key.DirectionLeft && leftWaiting) {
                leftWaiting = false
                column = Column.Groups
                return true
            }
            return false
        } else if (event.type != KeyEventType.KeyDown) {
            return false
        }
        // Repeat counts are updated before the checks below, so the counts stay right even when a
        // dialog or text entry takes the key.
        repeat = held[event.key] ?: 0
        held[event.key] = repeat + 1
        if (familyHelpSheet != null || pickingHomeChannels ||
            controlsNoteOpen || controlsHelpOpen || skipSizesDraft != null ||
            config == null || TextEntry.open > 0
        ) return false
        if (watchingActive && watchingDialogOpen()) return false
        if (feedback != null) return false
        if (askPin != null || newPin != null) return false
        if (event.isMetaPressed || event.isCtrlPressed || event.isAltPressed) return false
        // On the search page only an unfocused Escape is handled here; the field takes the rest.
        if (page == Page.Search && !fullScreen && watching == null) {
            return if (event.key == Key.Escape && !searchFieldFocused) back() else false
        }
        // This gets the event as pressed, not the layout-mapped one.
        groupKey(pressed)?.let { return it }
        if (watchingActive) return if (multi != null) onKeyMultiView(event) else onKeyWatching(event)
        val d = digitOf(event.key)
        if (d != null) {
            if (page != Page.LiveTv || askPin != null || newPin != null) return false
            // Only a fresh press adds a digit, so holding a digit types it once. Repeats are still
            // consumed.
            if (repeat == 0) digit(d)
            return true
        }
        // While a number is being typed, Enter, Backspace and Escape act on that number first.
        if (typedNumber.isNotEmpty()) when (event.key) {
            Key.Enter, Key.NumPadEnter -> { goToNumber(); return true }
            Key.Backspace -> {
                typedNumber = typedNumber.dropLast(1); numberJob?.cancel()
                // Emptying the number hides the layer at once. Otherwise the 2 s hide timer
                // restarts.
                if (typedNumber.isEmpty()) hideWatchingLayer() else numberJob = scope.launch {
                    delay(2000L); if (watchingLayer == Watching.Showing.Number) hideWatchingLayer() }
                return true
            }
            Key.Escape -> { hideWatchingLayer(); return true }
            else -> {}
        }
        when (event.key) {
            Key.Spacebar -> live.togglePause()
            Key.F -> { if (live.channel == null) return false; toggleFullScreen() }
            Key.Escape -> return back()
            Key.Backspace -> {
                if (live.channel == null || page == Page.Search) return false
                flipToPrevious()
            }
            Key.DirectionUp, Key.DirectionDown -> {
                val delta = if (event.key == Key.DirectionUp) -1 else 1
                if (page != Page.LiveTv) return false
                if (column == Column.Groups) moveGroup(delta) else {
                    // Held keys move further with each repeat.
                    moveHighlight(delta * GuideColumn.step(repeat, 10)); guideKeys++ }
            }
            Key.PageUp, Key.PageDown -> {
                if (page != Page.LiveTv || column == Column.Groups) return false
                val screens = if (event.key == Key.PageUp) -1 else 1
                // Page keys move the highlight 9 rows per press.
                moveHighlight(screens * 9); guideKeys++
            }
            // In the guide Left/Right move through time; elsewhere they switch columns.
            Key.DirectionLeft, Key.DirectionRight -> when {
                inGuide() -> {
                    val left = event.key == Key.DirectionLeft
                    if (timeTravel) travel(if (left) -1 else 1) else when {
                        !left -> travel(1)
                        repeat == 0 -> leftWaiting = true
                        else -> { leftWaiting = false; travel(-1) } }
                    guideKeys++
                }
                event.key == Key.DirectionLeft && page == Page.LiveTv -> column = Column.Groups
                // Right off the Live TV page is left unhandled.
                event.key != Key.DirectionRight || page != Page.LiveTv -> return false
                else -> column = Column.Channels
            }
            Key.Enter, Key.NumPadEnter -> when (page) {
                Page.LiveTv -> if (column == Column.Groups) column = Column.Channels else {
                    if (inGuide() && timeTravel) guideFocusRow()?.let { (guide, programme) ->
                        choose(guide, programme)
                    } else liveRows(groupId).firstOrNull(::isHighlighted)?.let { watchLive(it) }
                }
                else -> return false
            }
            else -> return false
        }
        return true
    }

    private fun inGuide(): Boolean =
        page == Page.LiveTv && prefs.liveAsGuide && column == Column.Channels

    /** The digit a key stands for, or null if it is not a digit key. */
    private fun digitOf(key: Key): Int? =
        DIGIT_KEYS.indexOf(key).takeIf { it >= 0 }?.let { it % 10 }

    fun digit(d: Int) {
        // Only the last 5 digits are kept, so typing 1 to 6 leaves "23456".
        typedNumber = (typedNumber + d).takeLast(5)
        numberJob?.cancel()
        showWatchingLayer(Watching.Showing.Number)
        // The layer hides itself after 2 s only outside watching, and only if it still shows the
        // number.
        if (!watchingActive) numberJob = scope.launch {
            delay(2000L)
            if (watchingLayer == Watching.Showing.Number) hideWatchingLayer()
        }
    }

    companion object {
        /** Digit keys; the index modulo 10 is the digit. */
        private val DIGIT_KEYS: List<Key> = listOf(
            Key.Zero, Key.One, Key.Two, Key.Three, Key.Four,
            Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine,
            Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4,
            Key.NumPad5, Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9,
        )
    }
}
