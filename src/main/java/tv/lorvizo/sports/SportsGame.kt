package tv.lorvizo.sports

/** A channel as the sports layer sees it; [order] is its place in the catalogue. */
data class SportsChannel(val id: String, val name: String, val order: Int) {
    /** The key that finds the catalogue channel: its id. */
    val key: String get() = id
}

/** One guide programme that might be sports; times in epoch seconds. */
data class SportsProgramme(
    val channel: SportsChannel,
    val group: String?,
    val title: String,
    val category: String?,
    val start: Long,
    val stop: Long,
)

/**
 * One game or event, gathered from the guide programmes that air it ([airings], best first) and
 * filled in from the scores feed when it matched a feed event. Sides, logos and abbreviations are
 * index-aligned; a feed-matched game keeps the title's order of sides.
 */
data class SportsGame(
    val key: String,
    val title: String,
    val start: Long,
    val stop: Long,
    val airings: List<SportsProgramme>,
    val sport: Sport = Sport.Other,
    val sides: List<String> = emptyList(),
    val logos: List<String?> = emptyList(),
    val abbrs: List<String?> = emptyList(),
    val league: String? = null,
    val leagueLabel: String? = null,
    val leagueLogo: String? = null,
    /** Display score ("2–1"), in the order of [sides]; null when unknown or hidden. */
    val score: String? = null,
    /** A score exists but is kept from view. */
    val scoreHidden: Boolean = false,
    val clock: String? = null,
    val status: GameStatus = GameStatus.Scheduled,
    val eventId: String? = null,
    val feedEvent: SportsFeed.Event? = null,
    val link: String? = null,
    /** Marked live in the guide ("LIVE: …"). */
    val markedLive: Boolean = false,
    /** A motorsport entry the session calendar does not confirm. */
    val unconfirmed: Boolean = false,
    val isReplay: Boolean = false,
) {
    /** On air at [now] (seconds) by the guide. */
    private fun onAir(now: Long) = now in start until stop

    fun airState(now: Long): AirState = when {
        status == GameStatus.Live && !isReplay && now >= start - 600 -> AirState.Live
        onAir(now) -> if (isReplay || status == GameStatus.Final || status == GameStatus.Postponed) AirState.OnNow else AirState.Live
        now < start -> AirState.Later
        else -> AirState.Ended
    }

    /** A live event in progress. */
    fun isOn(now: Long): Boolean = airState(now) == AirState.Live

    /** Live for less than two minutes: too soon for a status worth showing. */
    fun justLive(now: Long): Boolean = isOn(now) && now - start in 0 until 120

    /** A short status: the clock or "Live" while on, the result once final, how soon before. */
    fun statusLine(now: Long): String? = when {
        status == GameStatus.Final -> SportsText.final
        status == GameStatus.Postponed -> SportsText.postponed
        isOn(now) -> clock ?: SportsText.live
        airState(now) == AirState.OnNow -> SportsText.onNow
        now < start -> soon(now)
        else -> null
    }

    /** A short "when": "On now" for a replay on air, "in 20 min" soon before; null otherwise (the caller shows day and time). */
    fun airLabel(now: Long): String? = when (airState(now)) {
        AirState.OnNow -> SportsText.onNow
        AirState.Later -> soon(now)
        else -> null
    }

    private fun soon(now: Long): String? {
        val left = start - now
        return when {
            left <= 0 -> null
            left < 3600 -> SportsText.inMinutes((left + 59) / 60)
            left < 6 * 3600 -> SportsText.inHours(left / 3600)
            else -> null
        }
    }
}
