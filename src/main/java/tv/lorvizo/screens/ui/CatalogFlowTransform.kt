package tv.lorvizo.screens.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import tv.lorvizo.screens.data.Catalog

// Re-emits the catalog whenever its state or its VOD categories change.
class CatalogFlowTransform {
    /**
     * combine waits for both flows to emit once. Every later change re-sends the same catalog
     * instance.
     */
    suspend operator fun invoke(c: FlowCollector<Catalog>, catalog: Catalog) = c.emitAll(
        combine(catalog.state, catalog.vodCategories) { _, _ -> catalog },
    )
}
