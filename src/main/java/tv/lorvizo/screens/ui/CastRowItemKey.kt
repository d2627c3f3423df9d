/*
 * Adapts a per-item key function to index lookup over items.
 */
package tv.lorvizo.screens.ui

class CastRowItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
