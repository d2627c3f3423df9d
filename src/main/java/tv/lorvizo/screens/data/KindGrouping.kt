/*
 * Groups VOD items by their kind through Kotlin's Grouping API, without first building a map.
 */
package tv.lorvizo.screens.data

import kotlin.collections.Grouping
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

private class KindGrouping(private val items: Iterable<VodItem>) : Grouping<VodItem, VodKind> {
    override fun sourceIterator(): Iterator<VodItem> = items.iterator()
    /**
     * The grouping key for each item is read straight from its kind.
     */
    override fun keyOf(element: VodItem): VodKind = element.kind
}
