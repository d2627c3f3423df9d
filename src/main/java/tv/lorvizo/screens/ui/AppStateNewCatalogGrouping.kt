/*
 * Groups library places by their item's categoryId for Kotlin's Grouping operations, and places
 * with a null id share one group.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Library

class AppStateNewCatalogGrouping(
    private val source: Iterable<Library.Place>,
) : Grouping<Library.Place, String?> {
    override fun sourceIterator(): Iterator<Library.Place> = source.iterator()

    override fun keyOf(element: Library.Place): String? = element.item.categoryId
}
