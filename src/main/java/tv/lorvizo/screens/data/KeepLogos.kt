/*
 * Prefetches the playlist's channel logos, logging each message with a playlist prefix.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.source.SourceChannel

internal suspend fun Catalog.keepLogoImages(channels: List<SourceChannel>) {
    // Channels without a logo are skipped.
    ChannelLogos.prefetch(channels.mapNotNull { it.logo }) { log.add("playlist: $it") }
}
