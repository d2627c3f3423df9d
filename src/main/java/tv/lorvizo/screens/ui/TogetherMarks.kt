package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodItem
import tv.lorvizo.together.Together
import tv.lorvizo.words.w

class TogetherMarks(app: AppState) {
    private val library = app.library
    // Profile id to name, and shared showings by show key, taken once at construction.
    private val names = (app.account.saved?.profiles ?: emptyList()).associate { it.id to it.name }
    /**
     * associateBy keeps the last showing per show key; this map is a snapshot and never sees later
     * changes to the library.
     */
    private val shows = library.together().associateBy { it.show.key }

    /**
     * The shared showing for this VOD entry, looked up by its show key, or null.
     */
    fun of(item: VodItem, fp: String): Library.Shared? {
        val s = library.showKeyOf(item, fp) ?: return null
        return shows[s]
    }

    /**
     * The mark's caption: the other known viewers, [where], the first peek by a
     * known profile and the showing's place; null when the entry isn't shared.
     */
    fun caption(item: VodItem, fp: String, where: String?): String? {
        val shared = of(item, fp) ?: return null
        // Viewer ids without a saved profile are dropped, so unknown viewers never appear.
        val others = shared.others.mapNotNull(names::get)
        // The first peek whose profile is known; earlier peeks by unknown profiles are skipped,
        // and null if none match.
        val peek = shared.peeks.firstNotNullOfOrNull { p ->
            names[p.profileId]?.let { it to p }
        }
        return Together.cardLine(others, where, peek, shared.placeAt)
    }

    /**
     * The player's line naming the other known viewers of this showing, or null.
     */
    fun with(item: VodItem, fp: String): String? {
        val shared = of(item, fp) ?: return null
        val others = shared.others.mapNotNull(names::get)
        return w.library.watchingTogetherWith(Together.names(others))
    }
}
