package tv.lorvizo.screens.ui

// Maps a list index to the key of the item at that index.
class BrowseItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
    ) : (Int) -> Any {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
