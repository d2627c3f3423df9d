package tv.lorvizo.follow

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Following a series: where the viewer is up to ([upToSeason], [upToEpisode]), whether they
 * [stopped], the episode marked new ([newKey], "e:<episode id>") and since when ([newAt]), when
 * they last chose anything about it ([chosenAt]), the episodes already known ([known], from
 * [KnownEpisodes]) and when it was last checked ([checkedAt]).
 */
data class Follow(
    val upToSeason: Int? = null,
    val upToEpisode: Int? = null,
    val stopped: Boolean = false,
    val newKey: String? = null,
    val newAt: Long? = null,
    val chosenAt: Long? = null,
    val known: String? = null,
    val checkedAt: Long? = null,
) {
    /** Following again from the first episode. */
    fun fromStart(): Follow = copy(upToSeason = null, upToEpisode = null, stopped = false)

    /** The stored form, with the series' [title] and its stored item ([slim]). */
    fun toJson(title: String, slim: String): JsonObject = buildJsonObject {
        put("title", title)
        put("item", slim)
        present(this@Follow).forEach { (k, v) -> put(k, v) }
    }

    companion object {
        /** The follow stored in [obj]; a follow stored before choices were stamped counts as chosen at [updatedAt]. */
        fun of(obj: JsonObject, updatedAt: Long): Follow? {
            fun p(key: String) = obj[key] as? JsonPrimitive
            return runCatching {
                Follow(
                    upToSeason = p("upToSeason")?.intOrNull,
                    upToEpisode = p("upToEpisode")?.intOrNull,
                    stopped = p("stopped")?.booleanOrNull ?: false,
                    newKey = p("newKey")?.takeIf { it.isString }?.contentOrNull,
                    newAt = p("newAt")?.longOrNull,
                    chosenAt = p("chosenAt")?.longOrNull ?: updatedAt,
                    known = p("known")?.takeIf { it.isString }?.contentOrNull,
                    checkedAt = p("checkedAt")?.longOrNull,
                )
            }.getOrNull()
        }

        /**
         * Two stored copies of one follow made one: what the viewer chose (where they are up to,
         * stopped) comes from the copy chosen later, the new mark from the copy that set it later,
         * the known episodes from both, the check time from the later one. The answer says whether
         * [mine] adds anything to [theirs] (so the merged copy must go back up).
         */
        fun mergeValues(mine: JsonObject, mineAt: Long, theirs: JsonObject, theirAt: Long): Pair<JsonObject, Boolean> {
            val a = of(mine, mineAt) ?: return theirs to false
            val b = of(theirs, theirAt) ?: return mine to true
            val chosen = if ((a.chosenAt ?: 0L) > (b.chosenAt ?: 0L)) a else b
            val marked = if ((a.newAt ?: 0L) > (b.newAt ?: 0L)) a else b
            val merged = Follow(
                upToSeason = chosen.upToSeason,
                upToEpisode = chosen.upToEpisode,
                stopped = chosen.stopped,
                newKey = marked.newKey,
                newAt = marked.newAt,
                chosenAt = chosen.chosenAt,
                known = if (a.known == null && b.known == null) null else KnownEpisodes.merge(b.known, a.known.orEmpty()),
                checkedAt = listOfNotNull(a.checkedAt, b.checkedAt).maxOrNull(),
            )
            // Theirs is behind when the merged copy says anything it doesn't.
            val ahead = merged.copy(known = null) != b.copy(known = null) ||
                KnownEpisodes.decode(merged.known) != KnownEpisodes.decode(b.known)
            return JsonObject(theirs.filterKeys { it !in FIELDS } + present(merged)) to ahead
        }

        private val FIELDS = setOf("upToSeason", "upToEpisode", "stopped", "newKey", "newAt", "chosenAt", "known", "checkedAt")

        private fun present(f: Follow): Map<String, JsonPrimitive> =
            fields(f).mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

        private fun fields(f: Follow): Map<String, JsonPrimitive?> = linkedMapOf(
            "upToSeason" to f.upToSeason?.let(::JsonPrimitive),
            "upToEpisode" to f.upToEpisode?.let(::JsonPrimitive),
            "stopped" to JsonPrimitive(f.stopped),
            "newKey" to f.newKey?.let(::JsonPrimitive),
            "newAt" to f.newAt?.let(::JsonPrimitive),
            "chosenAt" to f.chosenAt?.let(::JsonPrimitive),
            "known" to f.known?.let(::JsonPrimitive),
            "checkedAt" to f.checkedAt?.let(::JsonPrimitive),
        )
    }
}
