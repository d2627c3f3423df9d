package tv.lorvizo.lineup

/** Favourite lists gathered from every playlist into one. */
object FavouritesAcross {
    /** Gathered when there are several playlists and none is chosen over the others. */
    fun gathers(playlists: Int, all: Boolean, chosen: String?): Boolean = playlists > 1 && (all || chosen == null)

    /**
     * One list from each playlist's rows, each kept in its own order, taken oldest [addedAt]
     * first; rows with no time come after the dated ones, earlier playlists first on a tie.
     */
    fun <T> merge(perPlaylist: List<List<T>>, addedAt: (T) -> Long?): List<T> {
        val at = perPlaylist.map { rows -> rows.map { addedAt(it) ?: Long.MAX_VALUE } }
        val next = IntArray(perPlaylist.size)
        val out = ArrayList<T>(perPlaylist.sumOf { it.size })
        while (true) {
            var best = -1
            for (p in perPlaylist.indices) {
                if (next[p] >= perPlaylist[p].size) continue
                if (best < 0 || at[p][next[p]] < at[best][next[best]]) best = p
            }
            if (best < 0) return out
            out += perPlaylist[best][next[best]++]
        }
    }
}
