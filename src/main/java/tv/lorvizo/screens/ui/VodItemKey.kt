package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodItem

/** Key of the item at an index. */
class VodItemKey(
    private val key: (VodItem) -> String?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; a null key is returned as is.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
