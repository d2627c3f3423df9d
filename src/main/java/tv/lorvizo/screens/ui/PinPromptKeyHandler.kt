/*
 * Turns key presses into pin entry: arrows add U, D, L or R, and digit keys add their digit, up to
 * eight characters. A pin of exactly six arrows submits at once, Enter submits four or more
 * characters, Backspace drops the last one and Escape dismisses. Each submit clears the typed pin
 * before calling onDone.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PinPromptKeyHandler(
    private val onDone: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val pin: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down events act, and every other event is reported as unhandled.
        if (e.type != KeyEventType.KeyDown) return false
        val key = e.key
        val direction: String? = when (key) {
            Key.DirectionUp -> "U"
            Key.DirectionDown -> "D"
            Key.DirectionLeft -> "L"
            Key.DirectionRight -> "R"
            else -> null
        }
        // Arrows are matched first; a null here means the key types nothing.
        val digit = direction ?: DIGITS[key]
        when {
            // At eight characters a typing key misses every later case, so it returns false.
            digit != null && pin.value.length < 8 -> {
                pin.value += digit
                // A six-step direction-only pin submits without Enter.
                val complete = pin.value.length == 6 && pin.value.all { it in "UDLR" }
                if (complete) {
                    val finished = pin.value
                    pin.value = ""
                    onDone(finished)
                }
            }
            key == Key.Backspace -> pin.value = pin.value.dropLast(1)
            // Enter with fewer than four characters also falls through and returns false.
            key == Key.Enter && pin.value.length >= 4 -> {
                val finished = pin.value
                pin.value = ""
                onDone(finished)
            }
            key == Key.Escape -> onDismiss()
            else -> return false
        }
        return true
    }
}

/** The digit keys of the main row and the number pad, with the digit each types. */
internal val DIGITS: Map<Key, String> = listOf(
    Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine,
).withIndex().associate { (i, k) -> k to "$i" } + listOf(
    Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4,
    Key.NumPad5, Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9,
).withIndex().associate { (i, k) -> k to "$i" }
