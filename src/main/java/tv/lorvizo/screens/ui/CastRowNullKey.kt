/*
 * Key function that returns null for every item, whatever its type.
 */
package tv.lorvizo.screens.ui

object CastRowNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
