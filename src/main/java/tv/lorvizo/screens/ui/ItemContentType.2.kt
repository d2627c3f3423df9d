package tv.lorvizo.screens.ui

/** Every item shares the same (null) content type; the item is still read at [invoke]'s index. */
class ItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Reading items[i] keeps out-of-range indexes throwing, just like ItemKeyFunction.
     */
    override fun invoke(i: Int): Any? = null.also { this@ItemContentType.items[i] }
}
