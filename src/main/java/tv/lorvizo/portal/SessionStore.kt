package tv.lorvizo.portal

/**
 * Where a portal's session token is kept between loads. Implementers override either [token] or
 * the [load]/[save] pair; each pair is written in terms of the other, so the token lives under
 * [TOKEN] in the saved values.
 */
interface SessionStore {
    var token: String?
        get() = load()?.get(TOKEN)
        set(value) = save(value?.let { mapOf(TOKEN to it) } ?: emptyMap())

    /** The saved values, or null when nothing was saved. */
    fun load(): Map<String, String>? = token?.let { mapOf(TOKEN to it) }

    /** Replaces the saved values; an empty map clears them. */
    fun save(kv: Map<String, String>) {
        token = kv[TOKEN]
    }

    companion object {
        const val TOKEN = "token"
    }
}
