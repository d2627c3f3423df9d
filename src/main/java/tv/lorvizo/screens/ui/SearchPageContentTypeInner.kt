/*
 * Maps an index to a content type: looks up items[idx], then applies contentType to it.
 */
package tv.lorvizo.screens.ui

internal class SearchPageContentTypeInner(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>
) : Function1<Int, Any?> {
  override fun invoke(idx: Int): Any? = contentType(items[idx])
}
