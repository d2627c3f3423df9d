/*
 * A key function that returns null for every item, whatever it is given.
 */
package tv.lorvizo.screens.ui

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
