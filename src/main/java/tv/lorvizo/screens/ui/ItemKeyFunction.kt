/*
 * Derives each row key by applying key to the index and the item at that index.
 */
package tv.lorvizo.screens.ui

class ItemKeyFunction(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = this@ItemKeyFunction.key(i, this@ItemKeyFunction.items[i])
}
