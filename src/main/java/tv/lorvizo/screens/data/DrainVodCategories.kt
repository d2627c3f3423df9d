/*
 * Claims categories one at a time from a shared cursor until none remain, loading first pages only
 * for uncached ones.
 */
package tv.lorvizo.screens.data

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.update
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodCategory

internal suspend fun Catalog.drainVodCategories(order: List<VodCategory>, next: AtomicInteger, source: Source) {
    while (true) {
        // getAndIncrement gives each caller a distinct index; past the end, getOrNull yields null
        // and the loop returns.
        val category = order.getOrNull(next.getAndIncrement()) ?: return
        if (category.id !in _vod.value) loadFirstPage(source, category)
        _vodLeft.update { it - 1 }
    }
}
