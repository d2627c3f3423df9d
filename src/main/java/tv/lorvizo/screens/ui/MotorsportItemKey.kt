/*
 * Maps a lazy-list index to the key of the item at that index.
 */
package tv.lorvizo.screens.ui

internal class MotorsportItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(
        p1: Int
    ): Any {
        return key(items[p1])
    }
}
