package tv.lorvizo.sports

import kotlinx.serialization.Serializable

/**
 * The account server's scores feed: the events of the days around now, with teams, scores,
 * status and where they air. Times are epoch seconds; logo paths go through [SportsLogos.url].
 */
@Serializable
data class SportsFeed(
    val events: List<Event> = emptyList(),
    /** When the server built this answer (seconds); 0 when unknown. */
    val at: Long = 0,
) {
    @Serializable
    data class Event(
        val id: String,
        /** The sport's wire name ("football", "basketball", …); see [Sport.of]. */
        val sport: String? = null,
        /** League id, as listed by [SportsLeagues]. */
        val league: String? = null,
        val start: Long,
        /** "scheduled", "live", "final" or "postponed". */
        val status: String = "scheduled",
        /** Game clock or period while live ("63'", "Q3 4:12", "HT"). */
        val clock: String? = null,
        val away: Team,
        val home: Team,
        val broadcasters: List<String> = emptyList(),
        /** The event's source page. */
        val link: String? = null,
    )

    @Serializable
    data class Team(
        val name: String,
        val abbr: String? = null,
        val logo: String? = null,
        val score: String? = null,
    )
}

/** The leagues the server knows, with their logos. */
@Serializable
data class SportsLeagues(val leagues: List<League> = emptyList()) {
    @Serializable
    data class League(
        val id: String,
        val name: String,
        val sport: String? = null,
        val country: String? = null,
        val logo: String? = null,
    )

    /** The league with this id or name (compared through [SportsNames.key]). */
    fun find(idOrName: String?): League? {
        if (idOrName.isNullOrBlank()) return null
        leagues.firstOrNull { it.id == idOrName }?.let { return it }
        val k = SportsNames.key(idOrName)
        return leagues.firstOrNull { SportsNames.key(it.name) == k || SportsNames.key(it.id) == k }
    }

    /** Logo path of a league named [name], if it has one. */
    fun logoFor(name: String): String? = find(name)?.logo
}
