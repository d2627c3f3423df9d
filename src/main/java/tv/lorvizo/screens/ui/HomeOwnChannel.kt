package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

/**
 * One channel shown on the Home screen, with its [station] key and the
 * playlist and catalog it comes from.
 */
data class HomeOwnChannel(
    val key: String,
    val station: String,
    val playlist: PlaylistEntry,
    val catalog: Catalog,
    val channel: SourceChannel,
)
