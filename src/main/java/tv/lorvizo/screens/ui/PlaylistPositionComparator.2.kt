/*
 * Stateless, so one shared instance can serve any sort.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.account.RemotePlaylist

/** Orders playlists by their [RemotePlaylist.position]. */
object PlaylistPositionComparator : Comparator<RemotePlaylist> {
    /**
     * Positions 1 then 3 give a negative result, so the order is ascending.
     */
    override fun compare(a: RemotePlaylist, b: RemotePlaylist): Int = compareValues(a.position, b.position)
}
