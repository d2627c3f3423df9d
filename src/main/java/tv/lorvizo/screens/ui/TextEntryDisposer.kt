package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

/** Decrements the shared count of open text entries when disposed. */
object TextEntryDisposer : DisposableEffectResult {
    override fun dispose() {
        // One shared stateless object serves every entry; each dispose removes one opening.
        TextEntry.open--
    }
}
