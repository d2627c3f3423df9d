package tv.lorvizo.screens.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

/** Enter (or numpad Enter) key-down sends the feedback and consumes the key; other keys pass through. */
internal fun feedbackKeyHandler(app: AppState, e: KeyEvent): Boolean {
    // Matching KeyDown alone gives one send per press; the Enter key-up returns false and passes
    // through.
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) { app.sendFeedback(); return true }
    return false
}
