package tv.lorvizo.settings

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** What the viewer last had: the channel, the playlist chosen, the searches. */
object LastPlace {
    /** The last channel: its playlist ([source], a fingerprint), its id, the group it was in, its name. */
    data class Channel(val source: String, val channel: String, val group: String, val name: String) {
        fun toJson(): JsonObject = buildJsonObject {
            put("source", source); put("channel", channel); put("group", group); put("name", name)
        }

        companion object {
            /** Null unless [json] holds a source and a channel. */
            fun of(json: JsonElement?): Channel? {
                val o = json as? JsonObject ?: return null
                val source = o.text("source")?.takeIf { it.isNotEmpty() } ?: return null
                val channel = o.text("channel")?.takeIf { it.isNotEmpty() } ?: return null
                return Channel(source, channel, o.text("group") ?: "@all", o.text("name") ?: channel)
            }
        }
    }

    /** The playlist chosen (a fingerprint), or null. */
    fun playlistOf(json: JsonElement?): String? = (json as? JsonObject)?.text("fp")?.takeIf { it.isNotEmpty() }

    /** Whether every playlist was chosen at once. */
    fun allOf(json: JsonElement?): Boolean = ((json as? JsonObject)?.get("all") as? JsonPrimitive)?.booleanOrNull ?: false

    fun playlistValue(fp: String?, all: Boolean): JsonObject = buildJsonObject {
        fp?.let { put("fp", it) }
        put("all", all)
    }

    /** The searches stored, newest first; anything unreadable reads as none. */
    fun searchesOf(json: JsonElement?): List<String> =
        (json as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content } ?: emptyList()

    fun searchesValue(searches: List<String>): JsonArray = JsonArray(searches.map(::JsonPrimitive))

    /**
     * Whether Home mixes every playlist: only with more than one, when all were chosen or none
     * was ever chosen.
     */
    fun homeMixes(playlistCount: Int, allPlaylists: Boolean, chosenPlaylist: String?): Boolean =
        playlistCount > 1 && (allPlaylists || chosenPlaylist == null)

    private fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull
}
