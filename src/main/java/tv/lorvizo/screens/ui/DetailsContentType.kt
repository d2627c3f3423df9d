package tv.lorvizo.screens.ui

/**
 * Maps an index to the content type of the item at that index in [items].
 */
private class DetailsContentType(
    private val contentTypeOf: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * The index must lie within items; null items are passed through as-is.
     */
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
