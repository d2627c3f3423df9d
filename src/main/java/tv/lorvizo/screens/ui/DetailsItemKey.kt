package tv.lorvizo.screens.ui

/**
 * Maps an index to the key of the item at that index in [items].
 */
private class DetailsItemKey(
    private val keyOf: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    /**
     * The index must lie within items; out-of-range throws.
     */
    override fun invoke(index: Int): Any = keyOf(items[index])
}
