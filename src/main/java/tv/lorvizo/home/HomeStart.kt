package tv.lorvizo.home

/**
 * What Home starts with before the viewer has channels of their own: a row of channels on now
 * from each playlist, and an offer to pick channels for Home.
 */
object HomeStart {
    /** A channel: its [station] key ("fp/id"), the [name] it is known by across playlists, whether something airs now. */
    data class Channel(val station: String, val name: String, val airing: Boolean)

    /** A group of channels of one playlist ([fp]), tagged [tag]. */
    data class Group(val tag: String, val fp: String, val channels: List<Channel>)

    /**
     * The facts: the groups; the names of the viewer's [favourites] and [recents]; a kids profile;
     * whether Home has the channel row ([sectionOn]), the recent row ([recentsOn]) and other rows
     * below ([sportsOn]); when Home was first seen (0 for not yet); whether the pick offer was put
     * away; and now ([at]).
     */
    data class Facts(
        val groups: List<Group>,
        val favourites: Set<String>,
        val recents: Set<String>,
        val kids: Boolean,
        val sectionOn: Boolean,
        val recentsOn: Boolean,
        val sportsOn: Boolean,
        val firstSeenAt: Long,
        val pickDismissed: Boolean,
        val at: Long,
    )

    /** How many of each group's channels the on-now row took, in the groups' order. */
    data class Size(val perGroup: List<Int>)

    /** The station keys of the on-now row, and whether to offer picking channels. */
    data class View(val onNow: List<String>, val size: Size, val pickChannels: Boolean = false)

    /** The offer to pick channels stands for this long after Home was first seen. */
    const val PICK_OFFER_MS = 14 * 86_400_000L

    fun of(facts: Facts): View {
        val starting = facts.favourites.isEmpty() && (facts.sectionOn || facts.recentsOn)
        val onNow = if (starting) onNow(facts) else emptyList()
        val size = Size(facts.groups.map { g -> g.channels.count { it.station in onNow } })
        val pick = !facts.kids && facts.sectionOn && facts.favourites.isEmpty() && !facts.pickDismissed &&
            (facts.firstSeenAt <= 0L || facts.at - facts.firstSeenAt < PICK_OFFER_MS)
        return View(onNow, size, pick)
    }

    /**
     * Channels airing now, one per name, none the viewer watched lately, taken from the groups in
     * turn so every playlist shows; shorter when Home has other rows.
     */
    private fun onNow(facts: Facts): List<String> {
        val limit = if (facts.sportsOn) 8 else 12
        val queues = facts.groups.map { g -> g.channels.filter { it.airing && it.name !in facts.recents }.toMutableList() }
        val names = HashSet<String>()
        val out = ArrayList<String>()
        while (out.size < limit && queues.any { it.isNotEmpty() }) {
            for (q in queues) {
                if (out.size >= limit) break
                while (q.isNotEmpty()) {
                    val c = q.removeAt(0)
                    if (names.add(c.name)) {
                        out += c.station
                        break
                    }
                }
            }
        }
        return out
    }
}
