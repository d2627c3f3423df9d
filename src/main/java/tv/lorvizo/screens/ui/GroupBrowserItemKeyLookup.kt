/*
 * Adapts a per-item key function to index lookups over the list.
 */
package tv.lorvizo.screens.ui

private class GroupBrowserItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
