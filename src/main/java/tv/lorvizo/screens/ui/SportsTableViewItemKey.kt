/*
 * Adapts a key function taking an index and an item into an index-only one by looking up the item.
 */
package tv.lorvizo.screens.ui

class SportsTableViewItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
