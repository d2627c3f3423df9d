/*
 * Turns a per-place content-type function into a by-index lookup over the given list.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Library

class ItemContentTypeAt(
    private val contentType: (Library.Place) -> Any?,
    private val items: List<Library.Place>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
