/*
 * Defines the TV shell's pages, each with a label read from w.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.words.w

/** One page of the TV shell. */
enum class Page {
    Search, Home, LiveTv, Movies, Series, Sports, Adult, Settings;

    val label
        get() = when (this) {
            Search -> w.common.search
            Home -> w.common.home
            LiveTv -> w.common.liveTv
            Movies -> w.common.movies
            Series -> w.common.series
            Sports -> w.common.sports
            // Unlike the other pages, Adult takes its label from the settings words, using the
            // adult hub's default name.
            Adult -> w.settings.adultHubDefaultName
            Settings -> w.common.settings
        }
}
