/*
 * Key-event callback that calls onClose for an Escape key-down and reports whether it handled the
 * event.
 */
package tv.lorvizo.screens.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Dismiss on an [Key.Escape] key-down; every other event is left unconsumed.
 */
internal class EscapeKeyHandler(
    private val onClose: () -> Unit,
) : (KeyEvent) -> Boolean {

    override operator fun invoke(e: KeyEvent): Boolean =
        if (e.key == Key.Escape && e.type == KeyEventType.KeyDown) {
            // The Escape key-up does not match, so it is returned as unhandled and does not call
            // onClose.
            onClose()
            true
        } else false
}
