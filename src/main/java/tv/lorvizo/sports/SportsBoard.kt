package tv.lorvizo.sports

/**
 * The sports page's board: sections (live now, today, tomorrow), each of groups — one per
 * followed team or league with games in it, first, then one per league — and the quiet sports
 * channels that fill the screen.
 */
data class SportsBoard(
    val sections: List<Section> = emptyList(),
    val filler: List<SportsChannel> = emptyList(),
) {
    data class Section(val title: String, val groups: List<Group>)

    /** [team] is the follow a following group is for. */
    data class Group(val title: String, val games: List<SportsGame>, val following: Boolean = false, val team: SportsFollow? = null)

    /** Every game on the board, in board order. */
    val games: List<SportsGame> get() = sections.flatMap { s -> s.groups.flatMap { it.games } }

    fun isEmpty(): Boolean = sections.isEmpty()
    fun isNotEmpty(): Boolean = !isEmpty()

    companion object {
        val EMPTY = SportsBoard()

        /**
         * Lays out [games] (in watch order) at [now]: live games, then the rest of today (before
         * [tomorrow]), then tomorrow's (before [dayAfter]); later and unconfirmed games are left
         * out. Times in seconds.
         */
        fun build(
            games: List<SportsGame>,
            now: Long,
            tomorrow: Long,
            dayAfter: Long,
            follows: List<SportsFollow>,
            filler: List<SportsChannel>,
        ): SportsBoard {
            val shown = games.filter { !it.unconfirmed && it.stop > now }
            val live = shown.filter { it.isOn(now) }
            val rest = shown - live.toSet()
            val sections = listOfNotNull(
                section(SportsText.live, live, follows),
                section(SportsText.today, rest.filter { it.start < tomorrow }, follows),
                section(SportsText.tomorrow, rest.filter { it.start in tomorrow until dayAfter }, follows),
            )
            return SportsBoard(sections, filler)
        }

        private fun section(title: String, games: List<SportsGame>, follows: List<SportsFollow>): Section? {
            if (games.isEmpty()) return null
            val taken = HashSet<String>()
            val followed = follows.mapNotNull { f ->
                val mine = games.filter { it.key !in taken && f.matches(it) }
                if (mine.isEmpty()) null else {
                    taken += mine.map { it.key }
                    Group(f.name, mine, following = true, team = f)
                }
            }.sortedBy { g -> g.games.minOf { it.start } }
            val others = games.filter { it.key !in taken }
                .groupBy { it.leagueLabel ?: it.league ?: it.sport.label }
                .map { (name, list) -> Group(name, list) }
            return Section(title, followed + others)
        }
    }
}
