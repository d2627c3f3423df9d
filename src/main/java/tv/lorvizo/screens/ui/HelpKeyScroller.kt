/*
 * Maps key-down events to a target scroll offset for the help text and starts the scroll on the
 * given coroutine scope. Only the six mapped keys return true, so other keys and key-up events
 * pass on to other handlers.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** D-pad / page / ends keys scroll the help text. */
internal class HelpKeyScroller(
    private val scroll: ScrollState,
    private val scope: CoroutineScope,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up is ignored, so each press scrolls once.
        if (event.type != KeyEventType.KeyDown) return false

        // Up/down step by 48 px
        val target =
            when (event.key) {
                Key.DirectionDown -> scroll.value + 48
                Key.DirectionUp -> scroll.value - 48
                Key.PageDown -> scroll.value + scroll.viewportSize
                Key.PageUp -> scroll.value - scroll.viewportSize
                Key.MoveHome -> 0
                Key.MoveEnd -> scroll.maxValue
                else -> null
            } ?: return false

        val dest: Int = target
        // Clamped to 0..maxValue, so a value of 20 with Up gives -28 and scrolls to 0. True
        // returns before the scroll finishes.
        scope.launch { scroll.scrollTo(dest.coerceIn(0, scroll.maxValue)) }
        return true
    }
}
