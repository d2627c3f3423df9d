package tv.lorvizo.screens.ui

/** Maps a list index to the content type of the home-screen item at that index. */
internal class HomeItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; contentType receives the element, never the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
