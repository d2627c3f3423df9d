/*
 * Adapts a per-item content-type function to index lookup over items.
 */
package tv.lorvizo.screens.ui

class CastRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
