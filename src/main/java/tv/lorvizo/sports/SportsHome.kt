package tv.lorvizo.sports

/** One card of Home's sports row: a followed game, a followed series' weekend or a fight card. */
data class SportsHomeCard(
    val key: String,
    val game: SportsGame? = null,
    val series: MotorsportSeries? = null,
    val fight: FightCard? = null,
)

/** Home's sports row, from what the profile follows. */
object SportsHome {
    /** Games up to this far ahead make a card. */
    private const val AHEAD_S = 86_400L
    /** A weekend or a fight card this near makes a card. */
    private const val EVENT_AHEAD_S = 4 * 86_400L

    /**
     * Followed games that are live or start within a day (watch order, at most eight), then the
     * followed series with a session from six hours ago to four days ahead, then the followed
     * organisations' cards in that window.
     */
    fun choose(
        games: List<SportsGame>,
        follows: List<SportsFollow>,
        now: Long,
        motorsport: List<MotorsportSeries>,
        fights: List<FightCard>,
    ): List<SportsHomeCard> {
        if (follows.isEmpty()) return emptyList()
        fun followed(name: String) = follows.any { SportsNames.key(it.name) == SportsNames.key(name) }
        val window = (now - 6 * 3600)..(now + EVENT_AHEAD_S)
        val gameCards = SportsGames.inWatchOrder(
            games.filter { g -> g.stop > now && g.start < now + AHEAD_S && !g.unconfirmed && follows.any { it.matches(g) } }, now,
        ).take(8).map { SportsHomeCard("game:${it.key}", game = it) }
        val seriesCards = motorsport.filter { s -> followed(s.name) && s.weekend?.sessions.orEmpty().any { it.start in window } }
            .map { SportsHomeCard("series:${SportsNames.key(it.name)}", series = it) }
        val fightCards = fights.filter { c -> followed(c.org) && c.start in window }
            .map { SportsHomeCard("fight:${SportsNames.key(it.org)}:${it.start}", fight = it) }
        return gameCards + seriesCards + fightCards
    }

    /** The card for the hero: the first whose game is live at [now] and passes [isOn] (e.g. a channel carries it). */
    fun hero(cards: List<SportsHomeCard>, now: Long, isOn: (SportsGame) -> Boolean): SportsHomeCard? =
        cards.firstOrNull { c -> c.game?.let { it.isOn(now) && isOn(it) } == true }
}
