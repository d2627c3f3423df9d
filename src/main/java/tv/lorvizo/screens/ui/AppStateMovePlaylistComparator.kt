/*
 * Orders remote playlists by ascending position, and playlists with equal positions compare as
 * equal.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.account.RemotePlaylist

class AppStateMovePlaylistComparator : Comparator<RemotePlaylist> {
    override fun compare(
        a: RemotePlaylist,
        b: RemotePlaylist,
    ): Int = compareValues(a.position, b.position)
}
