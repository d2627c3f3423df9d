/*
 * A mapping that returns null for any item, whatever its value.
 */
package tv.lorvizo.screens.ui

internal object MotorsportItemNoKey : (Any?) -> Any? {

    override fun invoke(
        p1: Any?
    ) = null
}
