/*
 * Resolves an index to a key by applying key to its item.
 */
package tv.lorvizo.screens.ui

class VodCategoryPageKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
