package tv.lorvizo.screens.ui

// Null content-type provider for grid/list items.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Always null, so no item gets a distinct content type.
     */
    override fun invoke(item: Any?) = null
}
