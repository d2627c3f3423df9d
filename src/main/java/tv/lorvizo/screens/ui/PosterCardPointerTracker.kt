/*
 * Keeps pointer set to the position of the first change in each pointer event, for as long as the
 * pointer input block runs.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Tracks the latest pointer position over a poster card. */
internal class PosterCardPointerTracker(private val pointer: MutableState<Offset>) {
    suspend fun AwaitPointerEventScope.track() {
        // Never returns; the loop ends only when the coroutine is cancelled.
        while (true) {
            val event = awaitPointerEvent()
            pointer.value = event.changes.first().position
        }
    }
}
