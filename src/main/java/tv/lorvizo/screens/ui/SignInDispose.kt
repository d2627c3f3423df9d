package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

// Gives back one TextEntry.open count when the sign-in screen leaves composition.
internal class SignInDispose : DisposableEffectResult {
    /**
     * Drops the count on every dispose, so create one per opened screen.
     */
    override fun dispose() { TextEntry.open-- }
}
