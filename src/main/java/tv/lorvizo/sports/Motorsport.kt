package tv.lorvizo.sports

import java.util.Locale

/** Motorsport weekends and tables laid out for the screen. */
object Motorsport {
    /** One day of a weekend: its local midnight (seconds), whether it is today, its sessions in order. */
    data class Day(val start: Long, val today: Boolean, val sessions: List<F1Session>)

    /** One line of a standings table: [colour] ARGB, [gap] behind the leader. */
    data class Row(val pos: Int, val colour: Long, val name: String, val points: Double?, val gap: Double?)

    /** The top three of a classification, by position. */
    data class Podium(val top: List<F1Result>)

    /** The banner gradient of a series. */
    fun banner(seriesName: String): Pair<Long, Long> = SportsIdentity.seriesGradient(seriesName)

    /** Sessions by local day ([zoneOffsetSeconds] east of UTC), days in order. */
    fun days(sessions: List<F1Session>, zoneOffsetSeconds: Int, now: Long): List<Day> {
        fun midnight(t: Long) = Math.floorDiv(t + zoneOffsetSeconds, 86_400L) * 86_400L - zoneOffsetSeconds
        val today = midnight(now)
        return sessions.sortedBy { it.start }.groupBy { midnight(it.start) }
            .map { (start, list) -> Day(start, start == today, list) }
    }

    fun podium(results: List<F1Result>): Podium = Podium(results.filter { it.pos in 1..3 }.sortedBy { it.pos })

    /** Gold, silver and bronze (ARGB) for the first three places. */
    fun medal(pos: Int): Long? = when (pos) {
        1 -> 0xFFE3B341
        2 -> 0xFFC4CBD4
        3 -> 0xFFC9814B
        else -> null
    }

    /** "25", "12.5"; blank when unknown. */
    fun pointsLabel(points: Double?): String = points?.let(::number) ?: ""

    /** "−13" behind the leader; blank for the leader or when unknown. */
    fun gapLabel(gap: Double?): String = gap?.takeIf { it > 0 }?.let { "\u2212" + number(it) } ?: ""

    private fun number(x: Double): String =
        if (x == Math.rint(x)) x.toLong().toString() else String.format(Locale.ROOT, "%.1f", x)
}

/** Sessions of a weekend matched to the guide. */
object F1Sessions {
    /** The guide game of [seriesName] on air at the session's start (a programme starting up to half an hour late counts). */
    fun carrying(session: F1Session, games: List<SportsGame>, seriesName: String): SportsGame? =
        games.filter { g ->
            !g.isReplay && !g.unconfirmed && SportsGames.names(g.title, seriesName) &&
                session.start in (g.start - 30 * 60)..g.stop
        }.minByOrNull { kotlin.math.abs(it.start - session.start) }
}
