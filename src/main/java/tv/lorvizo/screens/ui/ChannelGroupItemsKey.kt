package tv.lorvizo.screens.ui

// Group list: maps an index to the key of its item.
class ChannelGroupItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Items must be the list being shown; an out-of-range index throws.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
