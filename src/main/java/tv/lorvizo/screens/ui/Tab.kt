/*
 * Enumerates the library tabs and maps each one to its localized label.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.words.w

enum class Tab {
    All, Channels, Shows, Movies, Sports, News, Kids;

    /** The localized name of the tab. */
    val label: String
        get() = when (this) {
            // All, Shows and News read their names from w.library, and the other tabs read theirs
            // from w.common.
            All -> w.library.all
            Channels -> w.common.channels
            Shows -> w.library.shows
            Movies -> w.common.movies
            Sports -> w.common.sports
            News -> w.library.news
            Kids -> w.common.kids
        }
}
