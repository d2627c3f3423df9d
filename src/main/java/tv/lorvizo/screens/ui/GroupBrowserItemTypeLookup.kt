/*
 * Adapts a per-item content-type function to index lookups; out-of-range indices throw.
 */
package tv.lorvizo.screens.ui

private class GroupBrowserItemTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
