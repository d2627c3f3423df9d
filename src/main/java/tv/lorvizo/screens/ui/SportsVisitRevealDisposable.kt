/*
 * Resets the app's sportsVisitReveal flag to false when its disposable effect is disposed.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SportsVisitRevealDisposable(
    private val app: AppState,
) : DisposableEffectResult {
    override fun dispose() {
        app.sportsVisitReveal = false
    }
}
