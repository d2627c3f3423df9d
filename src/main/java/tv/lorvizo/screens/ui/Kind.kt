/*
 * Lists the three connection kinds. label and detail are getters that look up text through
 * w.playlists on each read, and both whens are exhaustive, so a new kind needs a branch in each.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.words.w

/**
 * The three connection kinds, with their user-facing name and description.
 */
enum class Kind {
    Stalker,
    Xtream,
    M3u,
    ;

    val label: String
        get() =
            when (this) {
                Stalker -> w.playlists.stalkerPortal
                Xtream -> w.playlists.xtreamCodes
                M3u -> w.playlists.m3uPlaylist
            }

    val detail: String
        get() =
            when (this) {
                Stalker -> w.playlists.stalkerPortalDetail
                Xtream -> w.playlists.xtreamCodesDetail
                M3u -> w.playlists.m3uPlaylistDetail
            }
}
