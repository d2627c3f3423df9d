package tv.lorvizo.screens.ui

/**
 * Returns null for every row, so all rows share one content type.
 */
class SportsTableViewItemType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Looked up only so an out-of-range index still fails
        items[index]
        return null
    }
}
