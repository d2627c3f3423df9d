package tv.lorvizo.sports

/** Guide games matched to the scores feed. */
object SportsFeeds {
    /** A feed event may start this long before the guide's programme or any time while it runs. */
    private const val EARLY_S = 30 * 60L

    /**
     * Fills each two-sided game that matches a feed event (both sides, within the programme's
     * time) with the event's sides, crests, score, status, clock, league, id and link.
     */
    fun enrich(games: List<SportsGame>, feed: SportsFeed, leagues: SportsLeagues): List<SportsGame> {
        if (feed.events.isEmpty()) return games
        return games.map { game ->
            val event = match(game, feed.events) ?: return@map game
            val league = leagues.find(event.league)
            val status = GameStatus.of(event.status)
            // The game's own order: home first when its title names the home side first.
            val (a, b) = if (SportsNames.same(game.sides[0], event.home.name)) event.home to event.away else event.away to event.home
            val score = scoreOf(a, b, status)
            game.copy(
                sides = listOf(a.name, b.name),
                logos = listOf(a.logo, b.logo),
                abbrs = listOf(a.abbr, b.abbr),
                sport = if (event.sport != null) Sport.of(event.sport) else game.sport,
                league = league?.name ?: event.league ?: game.league,
                leagueLabel = league?.name ?: event.league ?: game.leagueLabel,
                leagueLogo = league?.logo ?: game.leagueLogo,
                score = score,
                status = status,
                clock = event.clock.takeIf { status == GameStatus.Live },
                eventId = event.id,
                feedEvent = event,
                link = event.link ?: game.link,
            )
        }
    }

    /** The display score, [first]'s side first ("2–1"), once the event has started. */
    internal fun scoreOf(first: SportsFeed.Team, second: SportsFeed.Team, status: GameStatus): String? =
        first.score?.let { a -> second.score?.let { h -> "$a\u2013$h" } }
            ?.takeIf { status == GameStatus.Live || status == GameStatus.Final }

    private fun match(game: SportsGame, events: List<SportsFeed.Event>): SportsFeed.Event? {
        if (game.sides.size != 2 || game.isReplay) return null
        return events.filter { e ->
            e.start in (game.start - EARLY_S) until game.stop &&
                game.sides.all { side -> SportsNames.same(side, e.home.name) || SportsNames.same(side, e.away.name) } &&
                !SportsNames.same(game.sides[0], game.sides[1])
        }.minByOrNull { kotlin.math.abs(it.start - game.start) }
    }
}
