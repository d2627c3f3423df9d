package tv.lorvizo.screens.ui

import tv.lorvizo.sports.SportsFeedStore
import tv.lorvizo.sports.SportsPrefs

/**
 * The sports layer, gathered into one value a screen can pass around.
 */
data class SportsLens(
    val store: SportsFeedStore,
    val prefs: SportsPrefs,

    /** Keys of the items that are currently revealed. */
    val revealed: Set<String>,

    /** The key being watched, if any. */
    val watchingKey: String?,

    /** Whether all scores are shown. */
    val allScores: Boolean = false,
)
