/*
 * Adapts VOD items into a Grouping keyed by kind, so eachCount, fold or aggregate can run over
 * them.
 */
package tv.lorvizo.screens.data

import kotlin.collections.Grouping
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

private class BulkKindGrouping(private val items: Iterable<VodItem>) : Grouping<VodItem, VodKind> {
    override fun sourceIterator(): Iterator<VodItem> = items.iterator()
    /**
     * Called once per element during each grouping operation.
     */
    override fun keyOf(element: VodItem): VodKind = element.kind
}
