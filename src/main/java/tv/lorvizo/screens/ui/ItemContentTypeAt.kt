package tv.lorvizo.screens.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same position lookup as ItemKeyAt; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
