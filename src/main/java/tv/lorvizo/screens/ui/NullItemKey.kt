/*
 * A function object that ignores its argument and returns null for any item.
 */
package tv.lorvizo.screens.ui

object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
