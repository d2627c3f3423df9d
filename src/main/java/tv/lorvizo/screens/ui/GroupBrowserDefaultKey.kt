/*
 * Maps any item, null included, to a null key.
 */
package tv.lorvizo.screens.ui

private object GroupBrowserDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
