package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// A focused search field holds one TextEntry.open count; give it back on dispose.
internal class HubSearchFieldDispose(
    private val fieldFocused: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // A field that is not focused holds no count, so nothing is given back.
        if (fieldFocused.value) TextEntry.open--
    }
}
