package tv.lorvizo.screens.ui

/** Maps a list index to the key of the home-screen item at that index. */
internal class HomeItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; key receives the element, never the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
