/*
 * Turns an index-based content type request into an item-based one.
 */
package tv.lorvizo.screens.ui

class VodCategoryPageContentType(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
