/*
 * Looks up a Source for a string through appState.sourceOf, and may return null.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.Source

internal class AppStateSourceOf(
    private val appState: AppState,
) : (String) -> Source? {
    override fun invoke(p0: String): Source? = appState.sourceOf(p0)
}
