package tv.lorvizo.screens.ui

// Default content type: every group item shares the same (null) type.
private object HomeGroupItemsNullType : (Any?) -> Nothing? {
    /**
     * A null type for every group puts them all in one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
