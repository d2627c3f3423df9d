/*
 * Maps a list index to the content type the lambda gives that item.
 */
package tv.lorvizo.screens.ui

class ChannelGroupItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
