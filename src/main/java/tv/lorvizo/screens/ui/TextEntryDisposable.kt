/*
 * Lowers the shared TextEntry.open count when its effect is disposed.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

internal class TextEntryDisposable : DisposableEffectResult {
    override fun dispose() {
        TextEntry.open = TextEntry.open - 1
    }
}
