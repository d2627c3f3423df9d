package tv.lorvizo.screens.ui

import kotlinx.coroutines.flow.FlowCollector
import tv.lorvizo.nav.GridPlace

// Stores each (first visible index, scroll offset) pair as the grid's kept place.
internal class AdultHubGridCollector(
    private val app: AppState,
    private val place: String,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (i, off) = value
        // Only the index and offset are kept; the first GridPlace field is always empty here.
        app.playSet.keepPlace(place, GridPlace("", i, off))
    }
}
