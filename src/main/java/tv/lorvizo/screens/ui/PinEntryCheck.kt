/*
 * Checks the typed pin with the supplied suspend call, using Plain.pin(error, true) as the result
 * when the call throws, then passes the pin on or shows the note.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.account.Plain

/**
 * Verifies the typed pin.
 */
internal class PinEntryCheck(
    private val onDone: (String) -> Unit,
    private val pin: String,
    private val check: suspend (String) -> String?,
    private val busy: MutableState<Boolean>,
    private val note: MutableState<String>,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            check(pin)
        }.getOrElse { error ->
            Plain.pin(error, true)
        }
        // busy is cleared on every outcome, including a caught error, before the result is acted
        // on.
        busy.value = false
        if (result == null) onDone(pin) else note.value = result
    }
}
