package tv.lorvizo.sports

/** A finished game that a channel's archive still holds: [airing] plays it from the start until [until] (seconds). */
data class MissedGame(val game: SportsGame, val airing: SportsProgramme, val until: Long)

/** Finished games still in catch-up. */
object SportsMissed {
    /**
     * Results of finished games as the prefs allow: with scores off they are hidden; with scores on
     * a game the feed no longer scores takes its last score from [tape].
     */
    fun scrub(games: List<SportsGame>, prefs: SportsPrefs, now: Long, tape: ScoreTape): List<SportsGame> =
        games.map { game ->
            val last = game.eventId?.let(tape::last)
            val known = if (game.score == null && last?.score != null) game.copy(score = last.score, status = last.status) else game
            if (prefs.scores == ScoreMode.Off && known.stop <= now) SportsSpoilers.hide(known) else known
        }

    /**
     * The finished live games that an airing's channel still keeps in its archive
     * ([archiveHours] by channel id): the first such airing, available until its start plus the
     * archive depth.
     */
    fun of(games: List<SportsGame>, now: Long, archiveHours: (channelId: String) -> Int): List<MissedGame> =
        games.filter { it.stop <= now && !it.isReplay }.mapNotNull { game ->
            game.airings.firstNotNullOfOrNull { a ->
                val until = a.start + archiveHours(a.channel.id) * 3600L
                if (until > now) MissedGame(game, a, until) else null
            }
        }

    /** Games of followed teams and leagues first, then the newest first. */
    fun ordered(missed: List<MissedGame>, follows: List<SportsFollow>): List<MissedGame> =
        missed.sortedWith(compareBy<MissedGame>({ m -> follows.none { it.matches(m.game) } }, { -it.game.start }))
}
