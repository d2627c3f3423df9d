package tv.lorvizo.together

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * A series or movie that [profiles] watch together (the "together" row [key] of the account,
 * held with no profile): one place for all of them. [item] is the stored title; [askAlone] asks
 * before anyone watches on alone.
 */
data class SharedShow(
    val key: String,
    val fp: String,
    val title: String,
    val item: JsonElement?,
    val profiles: List<String>,
    val askAlone: Boolean = false,
) {
    fun has(profileId: String): Boolean = profileId in profiles

    fun others(profileId: String): List<String> = profiles.filter { it != profileId }

    fun value(): JsonElement = buildJsonObject {
        put("fp", fp)
        put("title", title)
        put("item", item ?: JsonNull)
        put("profiles", JsonArray(profiles.map(::JsonPrimitive)))
        put("askAlone", askAlone)
    }

    companion object {
        internal fun of(key: String, value: JsonElement): SharedShow? {
            val o = value as? JsonObject ?: return null
            val profiles = (o["profiles"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: return null
            return SharedShow(
                key,
                (o["fp"] as? JsonPrimitive)?.contentOrNull ?: key.substringBefore('/'),
                (o["title"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                o["item"]?.takeIf { it != JsonNull },
                profiles.distinct(),
                (o["askAlone"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }
    }
}

/**
 * A look one profile took at a shared show on its own, without moving the shared place: where it
 * got to ([season], [episode], [positionMs]) and when ([at]). Kept with no profile, as "tpeek".
 */
data class Peek(
    val showKey: String,
    val profileId: String,
    val season: Int?,
    val episode: Int?,
    val positionMs: Long,
    val at: Long,
) {
    fun value(): JsonElement = buildJsonObject {
        put("show", showKey)
        put("profile", profileId)
        season?.let { put("season", it) }
        episode?.let { put("episode", it) }
        put("positionMs", positionMs)
        put("at", at)
    }

    companion object {
        internal fun of(value: JsonElement): Peek? {
            val o = value as? JsonObject ?: return null
            fun p(key: String) = o[key] as? JsonPrimitive
            return Peek(
                p("show")?.contentOrNull ?: return null,
                p("profile")?.contentOrNull ?: return null,
                p("season")?.intOrNull,
                p("episode")?.intOrNull,
                p("positionMs")?.longOrNull ?: 0L,
                p("at")?.longOrNull ?: 0L,
            )
        }
    }
}
