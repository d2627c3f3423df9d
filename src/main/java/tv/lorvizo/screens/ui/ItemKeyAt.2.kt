/*
 * Turns a per-place key function into a by-index lookup over the given list.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Library

class ItemKeyAt(
    private val key: (Library.Place) -> Any,
    private val items: List<Library.Place>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
