package tv.lorvizo.screens.ui

import androidx.compose.ui.input.key.KeyEvent

/** Forwards key events to the current key owner; unhandled when there is none. */
internal class HqMenuKeyHandler(private val keyOwner: ((KeyEvent) -> Boolean)?) : (KeyEvent) -> Boolean {
    /**
     * With no owner the event is reported unhandled, so other handlers still see it.
     */
    override fun invoke(event: KeyEvent): Boolean = keyOwner?.invoke(event) ?: false
}
