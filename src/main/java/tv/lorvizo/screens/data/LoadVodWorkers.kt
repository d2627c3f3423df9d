/*
 * Runs four concurrent workers over the category order through one shared cursor, returning only
 * after all of them finish.
 */
package tv.lorvizo.screens.data

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodCategory

private suspend fun Catalog.loadVodWorkers(order: List<VodCategory>, next: AtomicInteger, source: Source) {
    // coroutineScope suspends until every launched worker completes, and a failure in one cancels
    // the rest.
    coroutineScope {
        // Four workers share one cursor into the category order.
        repeat(4) {
            launch { drainVodCategories(order, next, source) }
        }
    }
}
