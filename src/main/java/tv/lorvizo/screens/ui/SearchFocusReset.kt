/*
 * Disposal step that clears the search-field focus flag and saves the current query through
 * rememberSearch.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

class SearchFocusReset(private val app: AppState) : DisposableEffectResult {
    override fun dispose() { app.searchFieldFocused = false; app.rememberSearch(app.query) }
}
