/*
 * No-argument callback that sets the shared focus state to this channel, paired with the own
 * channel's catalog.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.source.SourceChannel

private class FocusChannel(
    private val channel: SourceChannel,
    private val ownChannel: HomeOwnChannel,
    private val focused: MutableState<HomeFocus>,
) : () -> Unit {
    override fun invoke() {
        focused.value = HomeFocus.Channel(channel, ownChannel.catalog)
    }
}
