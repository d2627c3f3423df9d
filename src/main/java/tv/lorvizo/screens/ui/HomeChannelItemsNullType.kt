package tv.lorvizo.screens.ui

// Default content type: every channel item shares the same (null) type.
internal object HomeChannelItemsNullType : (Any?) -> Nothing? {
    /**
     * A null type for every item puts them all in one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
