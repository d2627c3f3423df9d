/*
 * Turns a list index into a key by passing the index and its item to key.
 */
package tv.lorvizo.screens.ui

internal class HomeItemKey(
    val key: (Int, Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
