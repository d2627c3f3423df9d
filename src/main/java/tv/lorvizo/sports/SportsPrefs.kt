package tv.lorvizo.sports

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Whether scores are shown: [On] (each channel's stream delay applied) or [Off] (kept from view until revealed). */
enum class ScoreMode { On, Off }

/** Whether a finished session's or card's results are [Off] (not offered), [Hidden] (offered behind a reveal) or [Shown]. */
object ResultsRule {
    enum class State { Off, Hidden, Shown }
}

/**
 * A profile's sports settings: whether scores show, and how far behind live each channel's stream
 * runs (seconds), so a score shows no sooner than the picture does.
 */
@Serializable
data class SportsPrefs(
    val scores: ScoreMode = ScoreMode.On,
    val delays: Map<String, Int> = emptyMap(),
) {
    /** The stream delay of a channel, in seconds. */
    fun delayFor(channelId: String): Int = delays[channelId] ?: 0

    /** The delay of [channelId] moved by [by] seconds, kept within 0..[MAX_DELAY_S]. */
    fun nudged(channelId: String, by: Int): SportsPrefs {
        val d = (delayFor(channelId) + by).coerceIn(0, MAX_DELAY_S)
        return copy(delays = if (d == 0) delays - channelId else delays + (channelId to d))
    }

    /** Sports is listed in the menu once something follows or the guide has games. */
    fun railShown(hasFollows: Boolean, hasGames: Boolean): Boolean = hasFollows || hasGames

    fun toJson(): JsonElement = json.encodeToJsonElement(serializer(), this)

    companion object {
        /** Ten minutes: the tape keeps a little more. */
        const val MAX_DELAY_S = 600
        internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun fromJson(obj: JsonObject?): SportsPrefs? =
            obj?.let { runCatching { json.decodeFromJsonElement(serializer(), it) }.getOrNull() }
    }
}
