/*
 * Sealed states of the feedback sheet, so a when expression over them needs no else branch.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.account.FeedbackLink

/**
 * Where the "tell us" sheet is.
 */
sealed interface FeedbackState {
    /**
     * Holds the context gathered before sending.
     */
    data class Asking(
        val from: String,
        val facts: Map<String, String>,
        val events: List<String>,
    ) : FeedbackState
    data object Sending : FeedbackState
    data class Ready(val link: FeedbackLink) : FeedbackState
    data class Failed(val message: String) : FeedbackState
}
