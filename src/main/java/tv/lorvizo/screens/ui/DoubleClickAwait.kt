package tv.lorvizo.screens.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref

/**
 * Handles one tap gesture: invokes [current] when the press follows the previous
 * release within the double-tap timeout, otherwise remembers the release time in [lastUp].
 */
internal suspend fun AwaitPointerEventScope.awaitDoubleClick(
    lastUp: Ref.LongRef,
    current: State<() -> Unit>,
) {
    // Presses already consumed elsewhere still count.
    val down = awaitFirstDown(requireUnconsumed = false)
    val up = waitForUpOrCancellation()
    if (up != null) {
        val isDouble =
            lastUp.element > 0 &&
                (down.uptimeMillis - lastUp.element) <= viewConfiguration.doubleTapTimeoutMillis
        // Clearing to 0 after a double makes the next tap start a new pair, so a triple tap fires
        // only once.
        lastUp.element = if (isDouble) 0L else up.uptimeMillis
        if (isDouble) current.value()
    } else {
        // A cancelled gesture drops any pending first tap.
        lastUp.element = 0L
    }
}
