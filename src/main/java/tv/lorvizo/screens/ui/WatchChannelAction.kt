/*
 * No-argument callback that passes the captured group and channel to onWatch each time it runs.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.SourceChannel

internal class WatchChannelAction(
    private val onWatch: (HomeChannelGroup, SourceChannel) -> Unit,
    private val g: HomeChannelGroup,
    private val c: SourceChannel,
) : () -> Unit {

    override operator fun invoke() {
        onWatch(g, c)
    }
}
