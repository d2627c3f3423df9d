package tv.lorvizo.sports

/** Scores kept from view: by the prefs, and for a delayed stream until the picture has caught up. */
object SportsSpoilers {
    /**
     * Games as they may be shown at [now]. A game in [revealed] shows as is. With scores off, a
     * score is blanked and marked hidden. With scores on and a stream delay ([delay] gives the
     * seconds, null for none), the score, status and clock are the ones [tape] saw that long ago;
     * a score the tape does not reach back to is hidden.
     */
    fun apply(
        games: List<SportsGame>,
        prefs: SportsPrefs,
        revealed: Set<String>,
        now: Long,
        tape: ScoreTape,
        delay: (SportsGame) -> Int?,
    ): List<SportsGame> = games.map { game ->
        when {
            game.key in revealed || (game.score == null && game.status != GameStatus.Final) -> game
            prefs.scores == ScoreMode.Off -> hide(game)
            else -> {
                val d = delay(game) ?: 0
                val id = game.eventId
                if (d <= 0 || id == null) return@map game
                val then = tape.at(id, now - d) ?: return@map hide(game)
                // The tape keeps the home side first; a game whose title names the away side first reads the other way.
                val score = if (game.feedEvent?.let { it.away.name == game.sides.firstOrNull() } == true) then.score?.split('\u2013')?.reversed()?.joinToString("\u2013") else then.score
                game.copy(score = score, status = then.status, clock = then.clock, scoreHidden = false)
            }
        }
    }

    internal fun hide(game: SportsGame): SportsGame =
        game.copy(score = null, scoreHidden = game.score != null || game.status == GameStatus.Final)
}
