package tv.lorvizo.screens.ui

// Default content type: every item gets null.
private object DetailsContentTypeDefault : (Any?) -> Any? {
    /**
     * Used when no content type is given, so all items share null.
     */
    override fun invoke(type: Any?): Any? = null
}
