package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodItem

/** Content type of the item at an index. */
class VodItemContentType(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the result is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
