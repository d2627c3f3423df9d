package tv.lorvizo.settings

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import tv.lorvizo.source.VodItem

/** Where the app lands when it starts, or when someone new is watching. */
object StartPlace {
    /** Why "who's watching" was asked: at start, on a switch of profile, or after signing in. */
    enum class Asked { Start, Switch, SignIn }

    enum class Screen { Live, Movies, Series }

    /** Where the viewer was browsing: a [screen] of a playlist ([source]), a [group] of it, a title ([item]). */
    data class Place(
        val screen: Screen,
        val source: String? = null,
        val group: String? = null,
        val item: VodItem? = null,
    ) {
        fun toJson(): JsonObject = buildJsonObject {
            put("screen", screen.name)
            source?.let { put("source", it) }
            group?.let { put("group", it) }
            item?.let { put("item", json.encodeToJsonElement(VodItem.serializer(), it)) }
        }

        companion object {
            private val json = Json { ignoreUnknownKeys = true }

            fun of(value: JsonElement?): Place? {
                val o = value as? JsonObject ?: return null
                fun text(key: String) = (o[key] as? JsonPrimitive)?.contentOrNull
                val screen = Screen.entries.firstOrNull { it.name == text("screen") } ?: return null
                val item = o["item"]?.let { runCatching { json.decodeFromJsonElement(VodItem.serializer(), it) }.getOrNull() }
                return Place(screen, text("source"), text("group"), item)
            }
        }
    }

    /** Where to land. */
    sealed interface Landing {
        data object Home : Landing
        data class Channel(val channel: LastPlace.Channel) : Landing
        data class Browse(val screen: Screen, val source: String?, val group: String?) : Landing
        data class Title(val source: String?, val item: VodItem) : Landing
    }

    /** Whether the work held while asking carries on: only when the same profile answered a question asked after the start. */
    fun carriesOn(asked: Asked, sameProfile: Boolean): Boolean = asked != Asked.Start && sameProfile

    /**
     * Where to land: with "start on the last channel" on ([onLast]), the newer of the last channel
     * ([last], stored at [lastAt]) and the browsing [place] (at [placeAt]); a last channel the
     * provider [refused] lands in its list instead. Otherwise Home.
     */
    fun land(
        onLast: Boolean,
        place: Place?,
        placeAt: Long,
        last: LastPlace.Channel?,
        lastAt: Long,
        refused: Boolean,
    ): Landing {
        if (!onLast) return Landing.Home
        if (last != null && (place == null || lastAt >= placeAt)) {
            return if (refused) Landing.Browse(Screen.Live, last.source, last.group) else Landing.Channel(last)
        }
        place ?: return Landing.Home
        return place.item?.let { Landing.Title(place.source, it) } ?: Landing.Browse(place.screen, place.source, place.group)
    }
}
