package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class GroupBrowserFocusDisposable(
    private val focusIntent: GroupFocusIntent,
    private val fieldFocusedState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        focusIntent.cancel()
        if (fieldFocusedState.value) {
            // The focused field counted as an open text entry; release it.
            TextEntry.open = TextEntry.open - 1
            // Cleared so a second dispose skips the decrement and the count drops only once.
            fieldFocusedState.value = false
        }
    }
}
