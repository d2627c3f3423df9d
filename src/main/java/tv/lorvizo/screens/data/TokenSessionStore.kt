/*
 * Session store that keeps only a token, null until set.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.portal.SessionStore

/** A token-only [SessionStore]. */
private class TokenSessionStore : SessionStore {
    override var token: String? = null
}
