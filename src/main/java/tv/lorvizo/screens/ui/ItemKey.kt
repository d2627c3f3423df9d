/*
 * Maps a list index to the key function's result for the item at that index.
 */
package tv.lorvizo.screens.ui

class ItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
