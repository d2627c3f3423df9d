package tv.lorvizo.screens.ui

import kotlinx.coroutines.flow.FlowCollector
import tv.lorvizo.screens.player.LiveSession

/**
 * Clears the refused-channel marker once the refused channel of the current source is playing.
 */
internal class RefusedChannelCollector(private val state: AppState) : FlowCollector<LiveSession.Status> {
    override suspend fun emit(value: LiveSession.Status) {
        // The marker has the form "sourceFp:channelId", so the same channel id under another
        // source leaves it set.
        if (value is LiveSession.Status.Playing && state.prefs.refusedChannel == "${state.catalog.sourceFp}:${value.channel.id}") {
            state.prefs.refusedChannel = null
        }
    }
}
