/*
 * Maps a list index to its item's content type; out-of-range indices throw.
 */
package tv.lorvizo.screens.ui

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
