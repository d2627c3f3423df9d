package tv.lorvizo.screens.ui

/** Default content type of a home-screen list item: none. */
internal object HomeItemsNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
