package tv.lorvizo.sports

/** Guide programmes into games: parsed, merged across channels, folded over channel copies, ordered. */
object SportsGames {
    /** Airings of one event on different channels start within this many seconds of each other. */
    private const val SAME_EVENT_S = 30 * 60L

    /**
     * The games among [programmes]: each programme whose title reads as an event, with the airings
     * of the same event (same sides, or same title, starting within half an hour) merged into one game.
     */
    fun of(programmes: List<SportsProgramme>, now: Long): List<SportsGame> {
        val parsed = programmes.map { it to SportsTitles.parse(it.title) }.filter { it.second.event }
        val byEvent = parsed.groupBy { (_, t) ->
            val who = if (t.sides.size == 2) t.sides.map(SportsNames::key).sorted().joinToString("|") else SportsNames.key(t.text)
            who + if (t.replay) "#r" else ""
        }
        val games = ArrayList<SportsGame>()
        for ((eventKey, list) in byEvent) {
            // Airings of one event are close in time; the same title hours apart is another showing.
            var cluster = ArrayList<Pair<SportsProgramme, SportsTitles.Title>>()
            for (item in list.sortedBy { it.first.start }) {
                if (cluster.isNotEmpty() && item.first.start - cluster.first().first.start > SAME_EVENT_S) {
                    games += game(eventKey, cluster, now)
                    cluster = ArrayList()
                }
                cluster += item
            }
            if (cluster.isNotEmpty()) games += game(eventKey, cluster, now)
        }
        return games
    }

    private fun game(eventKey: String, airings: List<Pair<SportsProgramme, SportsTitles.Title>>, now: Long): SportsGame {
        val ordered = airings.sortedWith(
            compareBy<Pair<SportsProgramme, SportsTitles.Title>>({ !(it.second.live && it.first.start <= now) }, { it.first.channel.order }, { it.first.start }),
        ).distinctBy { it.first.channel.key to it.first.start }
        val title = ordered.first().second
        val start = ordered.minOf { it.first.start }
        val league = ordered.firstNotNullOfOrNull { it.second.league }
        val sport = ordered.firstNotNullOfOrNull { (p, t) -> Sport.guess(t.league, p.title, p.category, p.group) } ?: Sport.Other
        return SportsGame(
            key = "$eventKey@$start",
            title = title.text,
            start = start,
            stop = ordered.maxOf { it.first.stop },
            airings = ordered.map { it.first },
            sport = sport,
            sides = title.sides,
            league = league,
            leagueLabel = league,
            markedLive = ordered.any { it.second.live },
            isReplay = ordered.all { it.second.replay },
        )
    }

    /**
     * Folds the airings on copies of one channel (same [copyKey]; null = no copies) into one: the
     * copy [pick] names for that key when the game airs on it, else the best-placed copy.
     */
    fun folded(games: List<SportsGame>, copyKey: (SportsChannel) -> String?, pick: (String) -> String?): List<SportsGame> =
        games.map { game ->
            val groups = LinkedHashMap<String, MutableList<SportsProgramme>>()
            for (a in game.airings) groups.getOrPut(copyKey(a.channel) ?: "\u0000${a.channel.key}") { ArrayList() } += a
            if (groups.values.all { it.size == 1 }) return@map game
            val kept = groups.map { (key, copies) ->
                val chosen = if (key.startsWith('\u0000')) null else pick(key)
                copies.firstOrNull { it.channel.id == chosen } ?: copies.first()
            }
            game.copy(airings = game.airings.filter { it in kept })
        }

    /** Sports channels with nothing but magazines or filler on air now, in catalogue order. */
    fun fillerChannels(programmes: List<SportsProgramme>, now: Long): List<SportsChannel> {
        val onAir = programmes.filter { now in it.start until it.stop }
        val busy = onAir.filter { SportsTitles.parse(it.title).event }.map { it.channel.key }.toSet()
        return onAir.map { it.channel }.filter { it.key !in busy }.distinctBy { it.key }.sortedBy { it.order }
    }

    /**
     * Checks motorsport games against the series' session calendars: a game whose title names a
     * series but airs at none of its sessions (give or take half an hour) is marked unconfirmed.
     * With no calendar at hand every game stays as it is.
     */
    fun confirmMotorsport(games: List<SportsGame>, motorsport: List<MotorsportSeries>, now: Long): List<SportsGame> {
        if (motorsport.isEmpty()) return games
        return games.map { game ->
            if (game.sport != Sport.Motorsport || game.isReplay) return@map game
            val named = motorsport.filter { names(game.title, it.name) }
            if (named.isEmpty()) return@map game
            val sessions = named.flatMap { it.weekend?.sessions.orEmpty() }
            if (sessions.isEmpty()) return@map game
            val airs = sessions.any { it.start in (game.start - SAME_EVENT_S)..(game.stop + SAME_EVENT_S) }
            game.copy(unconfirmed = !airs)
        }
    }

    /** The title mentions the series by name (all of its words, in order). */
    internal fun names(title: String, series: String): Boolean {
        val k = SportsNames.key(series)
        return k.isNotEmpty() && " $k " in " ${SportsNames.key(title)} "
    }

    /** Live games first, then by start, a replay after a first showing, then by channel. */
    fun inWatchOrder(games: List<SportsGame>, now: Long): List<SportsGame> =
        games.sortedWith(
            compareBy<SportsGame>({ !it.isOn(now) }, { it.start }, { it.isReplay }, { it.airings.firstOrNull()?.channel?.order ?: Int.MAX_VALUE }, { it.title }),
        )
}
