package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

/** Releases this surface's hold on [TextEntry.open] when it leaves the composition. */
class OpenCountDisposer(
    private val owned: Boolean,
) : DisposableEffectResult {

    override fun dispose() {
        // A non-owning surface leaves the count untouched, so only holders decrement it.
        if (owned) {
            TextEntry.open -= 1
        }
    }
}
