/*
 * Maps a grid index to the key the lambda gives that item.
 */
package tv.lorvizo.screens.ui

class ChannelGroupGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = key(items[index])
}
