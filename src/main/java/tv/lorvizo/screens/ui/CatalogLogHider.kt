package tv.lorvizo.screens.ui

import kotlinx.coroutines.flow.FlowCollector
import tv.lorvizo.screens.data.Catalog

/** Hides the adult groups in the log for every emitted catalog. */
internal class CatalogLogHider(private val state: AppState) : FlowCollector<Catalog> {
    /**
     * Runs on every emission, including repeats of the same catalog.
     */
    override suspend fun emit(value: Catalog) { state.hideAdultGroupsInLog(value) }
}
