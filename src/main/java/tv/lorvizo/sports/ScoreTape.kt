package tv.lorvizo.sports

/**
 * The history of the feed's scores as this app saw them, per event: what the score, status and
 * clock were at each change. Spoiler hiding reads it to show a score as it was a stream delay ago.
 * Immutable: [record] gives a new tape.
 */
class ScoreTape private constructor(private val marks: Map<String, List<Mark>>) {
    constructor() : this(emptyMap())

    /** What an event stood at from [at] (seconds) on. */
    data class Mark(val at: Long, val score: String?, val status: GameStatus, val clock: String?)

    /** The event as it stood at [time]; null when the tape does not reach back that far. */
    fun at(eventId: String, time: Long): Mark? = marks[eventId]?.lastOrNull { it.at <= time }

    /** The latest mark of an event. */
    fun last(eventId: String): Mark? = marks[eventId]?.lastOrNull()

    /**
     * This tape plus the feed seen at [now]: a mark for each event whose score, status or clock
     * changed. Marks older than [KEEP_S] are dropped, but the last of them stays as the state
     * before the first kept one; events not in the feed and unchanged for a day are dropped.
     */
    fun record(feed: SportsFeed, now: Long): ScoreTape {
        val next = HashMap<String, List<Mark>>()
        for ((id, list) in marks) if (list.last().at > now - DAY_S || feed.events.any { it.id == id }) next[id] = list
        for (e in feed.events) {
            val status = GameStatus.of(e.status)
            val mark = Mark(now, SportsFeeds.scoreOf(e.home, e.away, status), status, e.clock)
            val list = next[e.id].orEmpty()
            val last = list.lastOrNull()
            if (last != null && last.score == mark.score && last.status == mark.status && last.clock == mark.clock) continue
            next[e.id] = trim(list + mark, now)
        }
        return ScoreTape(next)
    }

    private fun trim(list: List<Mark>, now: Long): List<Mark> {
        val firstKept = list.indexOfFirst { it.at >= now - KEEP_S }
        return if (firstKept <= 1) list else list.drop(firstKept - 1)
    }

    companion object {
        /** The longest stream delay a user can set, and then some. */
        const val KEEP_S = 15 * 60L
        private const val DAY_S = 86_400L
    }
}
