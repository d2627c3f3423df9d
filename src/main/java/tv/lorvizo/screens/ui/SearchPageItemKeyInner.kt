/*
 * Maps an index to a key by applying key to the item at idx.
 */
package tv.lorvizo.screens.ui

internal class SearchPageItemKeyInner(
  private val key: (Any?) -> Any?,
  private val items: List<*>
) : Function1<Int, Any?> {
  override fun invoke(idx: Int): Any? = key(items[idx])
}
