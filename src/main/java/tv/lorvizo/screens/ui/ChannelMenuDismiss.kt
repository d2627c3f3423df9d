package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.SourceChannel

/**
 * Clears the channel menu overlay.
 */
internal fun dismissChannelMenu(
    channelMenu: MutableState<Triple<SourceChannel, Boolean, IntOffset>?>,
): () -> Unit = {
    channelMenu.value = null
}
