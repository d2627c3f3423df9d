package tv.lorvizo.screens.ui

import tv.lorvizo.account.RemotePlaylist

// The playlist with the given id sorts first, the rest by position.
class AppStateKeepPlaylistComparator(
    private val id: String,
) : Comparator<RemotePlaylist> {
    /**
     * The kept id maps to -1, so it sorts ahead of any position from 0 up.
     */
    override fun compare(
        a: RemotePlaylist,
        b: RemotePlaylist,
    ): Int = compareValues(if (a.id == id) -1 else a.position, if (b.id == id) -1 else b.position)
}
