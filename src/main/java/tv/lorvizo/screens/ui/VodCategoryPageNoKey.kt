/*
 * Always returns null for whatever argument it is given.
 */
package tv.lorvizo.screens.ui

object VodCategoryPageNoKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
