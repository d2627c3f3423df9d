package tv.lorvizo.screens.ui

/** Item key that gives no key for any item. */
object NoVodItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every argument, null included, and ignores it.
     */
    override fun invoke(v: Any?) = null
}
