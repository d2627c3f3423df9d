package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

/** Releases this prompt's count in the open text entries. */
internal class TextPromptDisposeResult : DisposableEffectResult {
    override fun dispose() {
        // Runs once when the prompt leaves composition, dropping the count by one.
        TextEntry.open--
    }
}
