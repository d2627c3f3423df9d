/*
 * Content-type function that returns null for any item passed to it.
 */
package tv.lorvizo.screens.ui

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
