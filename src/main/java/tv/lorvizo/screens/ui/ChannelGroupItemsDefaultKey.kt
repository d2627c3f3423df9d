/*
 * Key lambda that ignores its item and always returns null.
 */
package tv.lorvizo.screens.ui

object ChannelGroupItemsDefaultKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
