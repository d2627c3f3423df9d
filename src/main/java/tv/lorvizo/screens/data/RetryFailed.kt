/*
 * Retries failed catalog loads: VOD reloads run in coroutines launched on the receiver scope,
 * while the guide load suspends the caller directly.
 */
package tv.lorvizo.screens.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodCategory

internal suspend fun CoroutineScope.retryFailed(
    catalog: Catalog,
    source: Source,
    vod: Boolean,
    categories: List<VodCategory>,
    guide: Boolean,
    ready: Catalog.State.Ready,
) {
    // Categories are reloaded only when vod is false, one after another in a single coroutine.
    if (vod) launch { catalog.retryVodFor(source) }
    else if (categories.isNotEmpty()) launch { categories.forEach { catalog.loadFirstPage(source, it) } }
    if (guide) catalog.loadGuide(source, ready.channels)
}
