package tv.lorvizo.screens.ui

import androidx.compose.runtime.ProduceStateScope
import tv.lorvizo.screens.data.ChannelLogos
import tv.lorvizo.source.SourceChannel

/** Loads the channel's logo via ChannelLogos; null when the channel has none. */
internal class ChannelLogoProducer(private val channel: SourceChannel) {
    suspend fun ProduceStateScope<ChannelLogos.Logo?>.produce() {
        // Read once into a local so the null check and the lookup use the same value.
        val src = channel.logo
        // With no logo source the state is set to null explicitly.
        value = if (src != null) ChannelLogos.get(src) else null
    }
}
