package tv.lorvizo.screens.ui

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Maps a position to its item's key; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
