/*
 * Index-based key adapter for channel groups that applies key to items[index].
 */
package tv.lorvizo.screens.ui

private class HomeGroupItemsKey(
    private val key: (HomeChannelGroup) -> Any,
    private val items: List<HomeChannelGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
