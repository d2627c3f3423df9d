package tv.lorvizo.screens.ui

import tv.lorvizo.account.Share

// Progress of making an AI help share: still making, ready with a share, or failed.
sealed interface AiHelpState {
    /**
     * A data object, so every Making value is equal and compares cleanly.
     */
    data object Making : AiHelpState
    data class Ready(val share: Share) : AiHelpState
    data class Failed(val message: String) : AiHelpState
}
