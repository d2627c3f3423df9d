package tv.lorvizo.sports

/** The kinds of sport the board tells apart; the declaration order is the order they are listed in. */
enum class Sport(private val wire: String, private val words: List<String>) {
    Football("football", listOf("football", "soccer", "premier league", "la liga", "serie a", "bundesliga", "ligue 1", "champions league", "europa league", "fa cup", "copa", "eredivisie", "mls")),
    Basketball("basketball", listOf("basketball", "nba", "wnba", "euroleague")),
    AmericanFootball("american_football", listOf("nfl", "american football", "college football", "ncaaf")),
    IceHockey("ice_hockey", listOf("ice hockey", "hockey", "nhl", "khl")),
    Baseball("baseball", listOf("baseball", "mlb")),
    Tennis("tennis", listOf("tennis", "atp", "wta", "wimbledon", "roland garros", "us open", "australian open")),
    Cricket("cricket", listOf("cricket", "test match", "ipl", "t20", "odi", "ashes")),
    Rugby("rugby", listOf("rugby", "six nations", "super rugby", "nrl", "premiership rugby")),
    Golf("golf", listOf("golf", "pga", "ryder cup", "masters")),
    Motorsport("motorsport", listOf("formula 1", "formula one", "f1", "grand prix", "motogp", "nascar", "indycar", "rally", "wrc", "formula e", "superbike", "motorsport", "motor racing")),
    Combat("combat", listOf("ufc", "mma", "boxing", "fight night", "bellator", "pfl", "kickboxing", "wrestling")),
    Cycling("cycling", listOf("cycling", "tour de france", "giro", "vuelta")),
    Other("other", emptyList());

    /** The sport's name for people. */
    val label: String get() = SportsText.sport(this)

    companion object {
        /** The sport a feed names ("football", "ice_hockey"); [Other] when unknown or null. */
        fun of(wire: String?): Sport = entries.firstOrNull { it.wire == wire?.lowercase() } ?: Other

        /** The sport the words of the first telling text (a title, a category, a group…) suggest, if any. */
        fun guess(vararg texts: String?): Sport? = texts.firstNotNullOfOrNull { t ->
            t?.let { " ${SportsNames.key(it)} " }?.let { text ->
                (listOf(AmericanFootball) + entries).firstOrNull { s -> s.words.any { word -> " ${SportsNames.key(word)} " in text } }
            }
        }
    }
}

/** Where a game stands, as the feed reports it. */
enum class GameStatus {
    Scheduled, Live, Final, Postponed;

    companion object {
        fun of(status: String?): GameStatus = when (status?.lowercase()) {
            "live", "in_progress", "halftime" -> Live
            "final", "finished", "ended" -> Final
            "postponed", "cancelled", "canceled" -> Postponed
            else -> Scheduled
        }
    }
}

/**
 * Where a game's airing stands now: [Live] = a live event in progress; [OnNow] = on air but not
 * live (a replay, or the programme running on after the final whistle); [Later] = not started;
 * [Ended] = over.
 */
enum class AirState { Live, OnNow, Later, Ended }
