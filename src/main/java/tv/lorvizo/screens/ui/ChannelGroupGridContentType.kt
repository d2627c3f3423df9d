/*
 * Maps a grid index to the content type the lambda gives that item; an out-of-range index throws.
 */
package tv.lorvizo.screens.ui

class ChannelGroupGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
