package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Keeps [pointer] at the latest position of the first pointer over the tile. */
suspend fun AwaitPointerEventScope.trackTilePointer(pointer: MutableState<Offset>) {
    // Never returns on its own; it only stops when the enclosing coroutine is cancelled.
    while (true) {
        val e = awaitPointerEvent()
        // Only the first pointer is tracked. first() throws if an event has no changes.
        pointer.value = e.changes.first().position
    }
}
