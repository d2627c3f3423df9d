/*
 * Key lambda that ignores its item and always returns null.
 */
package tv.lorvizo.screens.ui

object ChannelGroupGridDefaultKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
