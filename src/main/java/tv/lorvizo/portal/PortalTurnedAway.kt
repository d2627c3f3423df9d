package tv.lorvizo.portal

/** The portal refused this device's account (unknown or blocked MAC address, lapsed account). */
class PortalTurnedAway : Exception(MESSAGE) {
    companion object {
        /** What the screens show when this happens. */
        const val MESSAGE = "The portal turned this device away. Check with your provider that the MAC address is registered and the account is active."
    }
}
