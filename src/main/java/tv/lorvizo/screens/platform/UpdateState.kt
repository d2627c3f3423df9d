package tv.lorvizo.screens.platform

/** One surface for everything the updater can be doing. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState

    data class UpToDate(val at: Long) : UpdateState

    data class Available(val release: UpdateRelease) : UpdateState
    /**
     * done grows toward total; for example, 5 of 20 bytes received is 25% progress.
     */
    data class Downloading(
        val release: UpdateRelease,
        /** Bytes received so far. */
        val done: Long,
        /** Total bytes expected. */
        val total: Long,
    ) : UpdateState

    /** The transfer finished and the install is running. */
    data class Installing(val release: UpdateRelease, val step: String) : UpdateState
    /**
     * release defaults to null, so a failure can be reported without naming a release.
     */
    data class Failed(val message: String, val release: UpdateRelease? = null) : UpdateState
}
