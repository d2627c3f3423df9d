/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package tv.lorvizo.screens.ui

internal class MotorsportItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(
        p1: Int
    ): Any? {
        return contentType(items[p1])
    }
}
