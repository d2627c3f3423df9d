/*
 * Adapts a per-pair key function to the index-based form by applying it to items[index].
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.SourceChannel

internal class HomeChannelItemsKey(
    private val key: (Pair<HomeChannelGroup, SourceChannel>) -> Any,
    private val items: List<Pair<HomeChannelGroup, SourceChannel>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
