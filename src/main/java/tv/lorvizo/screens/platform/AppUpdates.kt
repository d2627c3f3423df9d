package tv.lorvizo.screens.platform

/**
 * The self-update contract. Forms without an update channel get [None].
 */
interface AppUpdates {
    /** Whether this form has an update surface at all. */
    val enabled: Boolean
    /**
     * Current phase of the updater; every case is one UpdateState.
     */
    val state: UpdateState

    /** The release currently on offer, if any. */
    val offer: UpdateRelease?

    /** The user brought this window to the front. */
    suspend fun cameToFront(why: String = "came to the front")

    /** Runs while [inFront] reports the app is in front. */
    suspend fun whileInFront(inFront: () -> Boolean)

    /** Check now, for the reason [why]. */
    suspend fun check(why: String)

    /** Close the current offer for now. */
    fun later()

    /** Reopen the offer that [later] closed. */
    fun reoffer()

    /**
     * Download and install [release]; [quit] closes the running app.
     */
    suspend fun install(release: UpdateRelease, quit: () -> Unit): Unit

    companion object {
        val None: AppUpdates = object : AppUpdates {
            override val enabled = false
            override val state: UpdateState = UpdateState.Idle
            override val offer: UpdateRelease? = null
            // Returns immediately instead of waiting on inFront, so a caller awaiting it continues
            // straight away.
            override suspend fun whileInFront(inFront: () -> Boolean) = Unit
            override suspend fun cameToFront(why: String) = Unit
            override suspend fun check(why: String) = Unit
            override fun later() = Unit
            override fun reoffer() = Unit
            override suspend fun install(release: UpdateRelease, quit: () -> Unit) = Unit
        }
    }
}
