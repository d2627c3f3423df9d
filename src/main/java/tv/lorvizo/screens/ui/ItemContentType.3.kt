package tv.lorvizo.screens.ui

/**
 * Same lookup as ItemKey, but yields the item's content type instead.
 */
class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /** Every item shares the same (null) content type; the item is still read at [invoke]'s index. */
    constructor(items: List<Any?>) : this({ null }, items)

    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
