package tv.lorvizo.screens.ui

// Returns null for every item.
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item, null or not, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
