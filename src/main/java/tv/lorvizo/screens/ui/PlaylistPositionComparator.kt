/*
 * Orders remote playlists ascending by position.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.account.RemotePlaylist

/** Orders playlists by their position. */
internal class PlaylistPositionComparator : Comparator<RemotePlaylist> {
    /**
     * Negative when a's position is lower, positive when higher, zero on ties.
     */
    override fun compare(a: RemotePlaylist, b: RemotePlaylist): Int =
        compareValues(a.position, b.position)
}
