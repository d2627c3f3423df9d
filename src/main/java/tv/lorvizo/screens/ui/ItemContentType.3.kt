package tv.lorvizo.screens.ui

/**
 * Same lookup as ItemKey, but yields the item's content type instead.
 */
class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
