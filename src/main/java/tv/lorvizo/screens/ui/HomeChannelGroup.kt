package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

/**
 * One set of playlist channels plus the data the Home screen needs to label
 * and station them consistently.
 */
data class HomeChannelGroup(
    val key: String,
    val title: String,
    val fp: String,
    val entry: PlaylistEntry,
    val catalog: Catalog,
    val channels: List<SourceChannel>,
    val stations: Map<String, String>,
    val profileId: String,
) {
    /** The name of the playlist the channels come from. */
    val entryName: String get() = entry.name
    /**
     * Prefixed with fp, e.g. "a1/7" for channel id "7".
     */
    fun channelKey(c: SourceChannel) = "$fp/${c.id}"
    /**
     * Channels missing from stations use that key as their own station.
     */
    fun station(c: SourceChannel) = stations[channelKey(c)] ?: channelKey(c)
}
