/*
 * Suspends in a pointer-input loop that never ends on its own, copying the first change's position
 * from every pointer event into the shared state.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.trackArtPointer(pointer: MutableState<Offset>) {
    while (true) {
        val ev = awaitPointerEvent()
        pointer.value = ev.changes.first().position
    }
}
