/*
 * Decides which hint to display and when, keeping separate owner and hint slots for pointer hover,
 * keyboard focus and keyed sources. Each event updates its slot and may call ask, which stamps a
 * new serial-numbered Request that becomes due after a delay. settle later promotes that Request
 * to shown, but only if its serial is still current, the delay has passed and no block is active.
 * The Compose state fields let the UI observe shown, moving and the current input mode.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import tv.lorvizo.controls.Hint
import tv.lorvizo.platform.nowMillis

class HintController(
    private val now: () -> Long = ::nowMillis,
) {
    data class Shown(
        val hint: Hint,
        val input: Input,
    )

    enum class Input {
        Pointer,
        Keyboard,
    }

    internal data class Request(
        val serial: Long,
        val value: Shown?,
        val readyAt: Long,
    )

    var shown by mutableStateOf<Shown?>(null)
        private set

    internal var request by mutableStateOf<Request?>(null)
        private set

    var moving by mutableStateOf(false)
        private set

    var blocks by mutableStateOf(0)
        private set

    var input by mutableStateOf(Input.Pointer)
        private set

    private var serial = 0L

    private var pointerOwner: Any? = null

    private var pointerHint: Hint? = null

    private var focusOwner: Any? = null

    private var focusHint: Hint? = null

    internal var focusedRequester: FocusRequester? = null
        private set

    private var keyedOwner: Any? = null

    private var keyedHint: Hint? = null

    /** A hint is only worth showing when it has an ok or hold text. */
    private fun visible(hint: Hint?): Hint? {
        hint ?: return null
        return hint.takeIf { !it.ok.isNullOrBlank() || !it.hold.isNullOrBlank() }
    }

    /**
     * Sets the input mode, then does one of two things. If a block is active or the hint has no ok
     * or hold text, it clears everything. Otherwise it replaces the pending Request; for example,
     * at now()=1000 with wait 150, the Request is ready at 1150.
     */
    private fun ask(hint: Hint?, kind: Input, wait: Long) {
        input = kind
        val next = visible(hint)?.let { Shown(it, kind) }
        if (blocks > 0 || next == null) {
            request = null
            shown = null
            moving = false
            return
        }
        // moving is true when a hint is already on screen and another is queued, which tells a
        // swap apart from a first appearance; settle resets it.
        moving = shown != null
        serial += 1
        request = Request(serial, next, now() + wait)
    }

    fun pointer(owner: Any, hint: Hint?) {
        pointerOwner = owner
        pointerHint = hint
        ask(hint, Input.Pointer, 400L)
    }

    fun pointerLeft(owner: Any) {
        if (pointerOwner !== owner) return
        pointerOwner = null
        pointerHint = null
        if (input == Input.Pointer) clearShown()
    }

    fun windowLeft() {
        pointerOwner = null
        pointerHint = null
        input = Input.Pointer
        clearShown()
    }

    fun focused(
        owner: Any,
        hint: Hint?,
        active: Boolean,
        requester: FocusRequester? = null,
    ) {
        // Ignores a repeat of the same active owner and hint, and a deactivation from an owner
        // that does not hold focus, so the delay is not restarted.
        if ((active && focusOwner === owner && focusHint == hint) ||
            (!active && focusOwner !== owner)
        ) {
            return
        }
        if (active) {
            focusOwner = owner
            focusHint = hint
            // A null requester keeps the previously stored one.
            requester?.let { focusedRequester = it }
        } else if (focusOwner === owner) {
            focusOwner = null
            focusHint = null
            focusedRequester = null
        }
        if (input == Input.Keyboard) {
            // Focus wins over keyed: the keyed hint is used only when no owner holds focus.
            ask(if (focusOwner != null) focusHint else keyedHint, Input.Keyboard, 150L)
        }
    }

    fun keyed(owner: Any, hint: Hint?, active: Boolean) {
        if ((active && keyedOwner === owner && keyedHint == hint) ||
            (!active && keyedOwner !== owner)
        ) {
            return
        }
        if (active) {
            keyedOwner = owner
            keyedHint = hint
        } else if (keyedOwner === owner) {
            keyedOwner = null
            keyedHint = null
        }
        // While an owner holds focus, keyed changes are only stored and do not change what is
        // displayed.
        if (input == Input.Keyboard && focusOwner == null) {
            ask(keyedHint, Input.Keyboard, 150L)
        }
    }

    fun keyPressed() {
        ask(if (focusOwner != null) focusHint else keyedHint, Input.Keyboard, 150L)
    }

    fun updated(owner: Any, pointer: Hint?, keyboard: Hint?) {
        if (pointerOwner === owner && pointerHint != pointer) {
            pointerHint = pointer
            // A changed pointer hint is rescheduled only while pointer input is current; otherwise
            // it is just kept for later.
            if (input == Input.Pointer) ask(pointer, Input.Pointer, 400L)
        }
        if (focusOwner === owner) focused(owner, keyboard, true)
    }

    fun forget(owner: Any) {
        pointerLeft(owner)
        focused(owner, null, false)
        keyed(owner, null, false)
    }

    fun block() {
        blocks += 1
        clearShown()
    }

    fun unblock() {
        // Clamped at zero, so an extra unblock cannot push blocks negative and cancel out a later
        // block.
        blocks = (blocks - 1).coerceAtLeast(0)
        clearShown()
    }

    fun clearShown() {
        request = null
        shown = null
        moving = false
    }

    internal fun settle(serial: Long) {
        val pending = request ?: return
        // A mismatched serial means a newer ask has replaced the Request. request stays set after
        // showing, so repeated settle calls with the same serial just assign the same value again.
        if (pending.serial != serial || now() < pending.readyAt || blocks > 0) return
        shown = pending.value
        moving = false
    }
}
