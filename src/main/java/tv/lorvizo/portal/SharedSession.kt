package tv.lorvizo.portal

/**
 * A portal token shared between the screens of one account, so they use one portal login instead
 * of turning each other away with fresh handshakes.
 */
interface SharedSession {
    /** The token another screen shared for this portal, or null when there is none. */
    suspend fun token(): String?

    /** Shares a token this screen got from the portal's handshake. */
    suspend fun share(token: String)
}
