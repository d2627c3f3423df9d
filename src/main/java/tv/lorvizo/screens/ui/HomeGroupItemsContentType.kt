/*
 * Index-based content-type adapter for channel groups that applies contentType to items[index].
 */
package tv.lorvizo.screens.ui

private class HomeGroupItemsContentType(
    private val contentType: (HomeChannelGroup) -> Any?,
    private val items: List<HomeChannelGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
