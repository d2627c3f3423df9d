package tv.lorvizo.screens.ui

// Maps a list index to the content type of the item at that index.
class BrowseItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
    ) : (Int) -> Any {
    /**
     * An out-of-range index throws before contentType runs.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
