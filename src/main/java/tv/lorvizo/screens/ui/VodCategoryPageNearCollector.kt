package tv.lorvizo.screens.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the category page's `near` flow: asks the catalog for more of the
 * category whenever the flow reports near.
 */
class VodCategoryPageNearCollector(
    private val app: AppState,
    private val route: VodRoute.Category,
) : FlowCollector<Pair<Boolean, Int>> {
    /**
     * The count in near.second is ignored, and every true emission triggers another loadMore.
     */
    override suspend fun emit(near: Pair<Boolean, Int>) {
        if (near.first) app.catalog.loadMore(route.id)
    }
}
