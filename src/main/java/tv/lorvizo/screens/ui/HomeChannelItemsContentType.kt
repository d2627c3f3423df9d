/*
 * Adapts a per-pair content-type function to the index-based form by applying it to items[index].
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.SourceChannel

internal class HomeChannelItemsContentType(
    private val contentType: (Pair<HomeChannelGroup, SourceChannel>) -> Any?,
    private val items: List<Pair<HomeChannelGroup, SourceChannel>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
