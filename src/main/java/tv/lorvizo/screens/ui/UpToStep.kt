package tv.lorvizo.screens.ui

/** Steps of the up-to sheet: the choice, then the season, then the episode. */
internal enum class UpToStep { Choice, Season, Episode }
