package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodCategory

// Asks the catalog to load more of the category.
internal class LoadMoreCategory(
    private val app: AppState,
    private val category: VodCategory,
    ) : () -> Unit {
    override fun invoke() {
        // Only the category id is passed; the catalog decides what more to load.
        app.catalog.loadMore(category.id)
    }
}
