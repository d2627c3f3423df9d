/*
 * Given a screen offset, hands the own channel's playlist to useForResults, then writes the
 * channel menu state.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.SourceChannel

private class ChannelMenuOpener(
    private val app: AppState,
    private val ownChannel: HomeOwnChannel,
    private val channel: SourceChannel,
    private val inRecent: Boolean,
    private val channelMenu: MutableState<Triple<SourceChannel, Boolean, IntOffset>?>,
) : (IntOffset) -> Unit {
    override fun invoke(offset: IntOffset) {
        app.useForResults(ownChannel.playlist)
        // Triple order: channel, inRecent flag, caller's offset.
        channelMenu.value = Triple(channel, inRecent, offset)
    }
}
