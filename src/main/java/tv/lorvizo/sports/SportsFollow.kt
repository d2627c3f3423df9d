package tv.lorvizo.sports

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A followed team or league; stored per profile under [key]. [followedAt] is in milliseconds. */
@Serializable
data class SportsFollow(
    val kind: Kind,
    val name: String,
    val sport: Sport? = null,
    val remind: Boolean = false,
    val followedAt: Long = 0,
) {
    enum class Kind { Team, League }

    /** The store key: kind and the name's comparison key, so spellings of one name share it. */
    val key: String get() = "${kind.name.lowercase()}:${SportsNames.key(name)}"

    /** When it was followed; the same as [followedAt]. */
    val setAt: Long get() = followedAt

    /** The follow covers the game: the team is one of its sides, or the game is in the league. */
    fun matches(game: SportsGame): Boolean = when (kind) {
        Kind.Team -> game.sides.any { SportsNames.same(it, name) }
        Kind.League -> listOfNotNull(game.league, game.leagueLabel).any { SportsNames.key(it) == SportsNames.key(name) } ||
            SportsGames.names(game.title, name)
    }

    fun toJson(): JsonElement = SportsPrefs.json.encodeToJsonElement(serializer(), this)

    companion object {
        fun fromJson(obj: JsonObject?): SportsFollow? =
            obj?.let { runCatching { SportsPrefs.json.decodeFromJsonElement(serializer(), it) }.getOrNull() }

        /** Follow [name], one side of [game]. */
        fun team(name: String, game: SportsGame): SportsFollow = SportsFollow(Kind.Team, name, game.sport.takeIf { it != Sport.Other })

        fun league(name: String): SportsFollow = SportsFollow(Kind.League, name, Sport.guess(name))
    }
}
