package tv.lorvizo.screens.ui

import tv.lorvizo.account.RemotePlaylist

/** Orders remote playlists by their position. */
internal class PlaylistPositionComparator : Comparator<RemotePlaylist> {
    /**
     * Equal positions compare as zero, so the sort decides their relative order.
     */
    override fun compare(a: RemotePlaylist, b: RemotePlaylist): Int = compareValues(a.position, b.position)
}
