/*
 * Acts as a key-event predicate where returning true consumes the event; the menu-key and
 * open-dialog checks run before any page-specific handling, and the number page edits
 * app.optionsNumber as a string.
 */
package tv.lorvizo.screens.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Key interception for the Options overlay's side pages: on the details page Enter returns
 * to the options list on key-up, while the number page takes digit keys (keeping the last
 * five digits) and Backspace. */
internal class OptionsKeyHandler(
    private val app: AppState,
    private val page: AppState.OptionsPage,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        when {
            // Checked first, so the menu key is consumed on every page before the dialog check can
            // pass keys through.
            app.watchingMenuKey(event) -> return true
            app.watchingDialogOpen() -> return false
            page == AppState.OptionsPage.Details && event.key in listOf(Key.Enter, Key.NumPadEnter) -> {
                // Both Enter key-down and key-up are consumed, but only key-up navigates back.
                if (event.type == KeyEventType.KeyUp) app.backToOptions(); return true
            }
            page == AppState.OptionsPage.Number && event.type == KeyEventType.KeyDown &&
                !event.isMetaPressed && !event.isCtrlPressed -> {
                // This gives an index from 0 to 19, and digit % 10 maps the numpad entries onto
                // 0-9, e.g. NumPad7 at index 17 gives 7.
                val digit = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four,
                    Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine,
                    Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4,
                    Key.NumPad5, Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9,
                ).indexOf(event.key)
                when {
                    // Appending and then taking the last five drops the oldest digit: "12345" plus
                    // 6 becomes "23456".
                    digit >= 0 -> { app.optionsNumber = (app.optionsNumber + digit % 10).takeLast(5); return true }
                    event.key == Key.Backspace -> { app.optionsNumber = app.optionsNumber.dropLast(1); return true }
                }
            }
        }
        return false
    }
}
