package tv.lorvizo.sports

/** Where crests, league logos and flags are served: under the account server's sports/logos/. */
object SportsLogos {
    /** The absolute address of a logo [path] on the account server at [base]; null for no path. */
    fun url(base: String, path: String?): String? {
        if (path.isNullOrBlank()) return null
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val root = base.trimEnd('/')
        return if (path.startsWith("/")) "$root$path" else "$root/sports/logos/$path"
    }
}
