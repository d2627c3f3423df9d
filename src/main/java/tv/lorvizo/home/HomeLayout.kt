package tv.lorvizo.home

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.lorvizo.words.w

/** A row Home can show: its [id], its [name], and whether a kids profile has it on at first ([kids]). */
data class HomeRow(val id: String, val name: String, val kids: Boolean) {
    companion object {
        /** Every row, in the order Home starts with. */
        val all: List<HomeRow>
            get() = listOf(
                HomeRow("continue", w.common.continueWatching, true),
                HomeRow("newEpisodes", w.common.newEpisodes, true),
                HomeRow("channels", w.home.favourites, true),
                HomeRow("recent", "Recent channels", true),
                HomeRow("reminders", w.home.yourReminders, false),
                HomeRow("sports", w.common.sports, false),
                HomeRow("myList", w.common.myList, true),
                HomeRow("popular", w.library.whatsPopular, false),
                HomeRow("top10", "Top 10", false),
                HomeRow("becauseYouWatched", "Because you watched", false),
                HomeRow("newestMovies", "Newest movies", false),
                HomeRow("newestShows", "Newest shows", false),
            )

        fun of(id: String): HomeRow? = all.firstOrNull { it.id == id }
    }
}

/**
 * Which rows Home shows, in which order ([rows]: row id to on), and whether the showcase of the
 * focused title sits on top ([showcase]).
 */
data class HomeLayout(val showcase: Boolean, val rows: List<Pair<String, Boolean>>) {
    /** Every row this layout knows, in its order, with whether it is on. */
    val known: List<Pair<HomeRow, Boolean>>
        get() {
            val all = HomeRow.all.associateBy { it.id }
            return rows.mapNotNull { (id, on) -> all[id]?.let { it to on } }
        }

    /** The rows on, in order. */
    val shown: List<HomeRow> get() = known.filter { it.second }.map { it.first }

    fun isOn(id: String): Boolean = known.any { it.first.id == id && it.second }

    fun isDefault(kids: Boolean): Boolean = this == default(kids)

    /** [id] moved [by] places (up when negative), stopping at either end. */
    fun moved(id: String, by: Int): HomeLayout {
        val at = rows.indexOfFirst { it.first == id }
        if (at < 0) return this
        val to = (at + by).coerceIn(0, rows.lastIndex)
        if (to == at) return this
        val next = rows.toMutableList()
        next.add(to, next.removeAt(at))
        return copy(rows = next)
    }

    /** [id] switched on or off. */
    fun with(id: String, on: Boolean): HomeLayout =
        copy(rows = rows.map { if (it.first == id) id to on else it })

    fun withShowcase(on: Boolean): HomeLayout = copy(showcase = on)

    fun toJson(): JsonObject = buildJsonObject {
        put("showcase", showcase)
        put("rows", buildJsonArray {
            rows.forEach { (id, on) -> add(buildJsonObject { put("id", id); put("on", on) }) }
        })
    }

    /** A stored layout brought up to date: [arrived] are the rows new to it that came in switched on. */
    data class Merged(val layout: HomeLayout, val arrived: List<HomeRow>)

    companion object {
        /** Every row in its first order, on unless a kids profile starts without it. */
        fun default(kids: Boolean) = HomeLayout(true, HomeRow.all.map { it.id to (!kids || it.kids) })

        /** The stored layout, keeping only rows this version knows; null when nothing usable is stored. */
        fun fromJson(json: JsonElement?): HomeLayout? {
            val obj = json as? JsonObject ?: return null
            val known = HomeRow.all.map { it.id }.toSet()
            val rows = runCatching {
                (obj["rows"] as? JsonArray).orEmpty().mapNotNull { e ->
                    val row = e.jsonObject
                    val id = row["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it in known } ?: return@mapNotNull null
                    id to (row["on"]?.jsonPrimitive?.booleanOrNull ?: true)
                }.distinctBy { it.first }
            }.getOrNull() ?: return null
            val showcase = (obj["showcase"] as? JsonPrimitive)?.booleanOrNull ?: true
            return HomeLayout(showcase, rows)
        }

        /**
         * [layout] with the rows it doesn't know yet put in at their first place, on as they would
         * be for a new profile; without a stored layout, the default one.
         */
        fun merge(layout: HomeLayout?, kids: Boolean): Merged {
            layout ?: return Merged(default(kids), emptyList())
            val have = layout.rows.map { it.first }.toSet()
            val rows = layout.rows.toMutableList()
            val arrived = mutableListOf<HomeRow>()
            HomeRow.all.forEachIndexed { index, row ->
                if (row.id in have) return@forEachIndexed
                val on = !kids || row.kids
                // After the row that comes before it in the first order, or first.
                val after = HomeRow.all.take(index).map { it.id }
                val at = rows.indexOfLast { it.first in after } + 1
                rows.add(at, row.id to on)
                if (on) arrived += row
            }
            return Merged(layout.copy(rows = rows), arrived)
        }
    }
}
