package tv.lorvizo.controls

/**
 * The note that tells people who used the app before about the simpler controls. Only a device
 * that had something of its own when the note arrived is told, once per profile.
 */
object ControlsNote {
    /** Whether this device gets the note: decided once ([stored]), from whether it had anything already. */
    fun initialEligibility(stored: Boolean?, existingLocal: Boolean): Boolean = stored ?: existingLocal

    /** The first "seen" mark of a profile: one that did not exist before has nothing to relearn. */
    fun initial(stored: Boolean?, existed: Boolean): Boolean = stored ?: !existed

    fun shouldShow(seen: Boolean, eligible: Boolean): Boolean = eligible && !seen
}
