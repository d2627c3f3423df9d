/*
 * Reads the text state when Enter is pressed, so onDone gets the text typed so far.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Enter or NumPad Enter submits the prompt's text; other keys are left unhandled. */
internal class TextPromptKeyHandler(
    private val onDone: (String) -> Unit,
    private val text: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Both Enter keys count, but only on key-down, so onDone fires once per press.
        if ((event.key == Key.Enter || event.key == Key.NumPadEnter) && event.type == KeyEventType.KeyDown) {
            onDone(text.value)
            return true
        }
        return false
    }
}
