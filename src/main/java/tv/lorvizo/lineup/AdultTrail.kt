package tv.lorvizo.lineup

import tv.lorvizo.account.SyncItem
import tv.lorvizo.follow.NewEpisodes
import tv.lorvizo.settings.StartPlace
import tv.lorvizo.source.VodItem

/**
 * Keeps adult viewing out of history: recent channels, places, searches, the last and start
 * places, reports and the log. "On" ([on]) while the adult hub is on, or when the viewer asks.
 */
object AdultTrail {
    /** What stands in a report or the log for an adult channel's or title's name. */
    const val STAND_IN = "an adult title"

    private const val MAX_SEARCHES = 10

    /** The record kinds a trail clear tombstones, as the "kind|key" ids [clear] gives. */
    private val TRAIL_KINDS = setOf("recent", "progress")

    /** What an adult title's episode leaves behind while the trail is on. */
    enum class Episode {
        /** A card as usual. */
        Card,

        /** No place; the follow moves up to the episode. */
        UpTo,

        /** Nothing at all. */
        Nothing,
    }

    /** One trail record: its "kind|key" [id], whether it is adult, whether it is a waiting card on a followed show. */
    data class Kept(val id: String, val adult: Boolean, val followedCard: Boolean = false)

    fun on(outOfHistory: Boolean, hubOn: Boolean): Boolean = hubOn || outOfHistory

    /** Whether the out-of-history choice is worth offering: adult content may show and some is there. */
    fun offered(adult: Boolean, anything: Boolean): Boolean = adult && anything

    /** Whether history keeps something: always, unless it is adult while the trail is on. */
    fun keeps(on: Boolean, adult: Boolean): Boolean = !on || !adult

    fun name(on: Boolean, adult: Boolean, text: String): String = if (keeps(on, adult)) text else STAND_IN

    /** [line] with every adult name in [names] (three letters or more) replaced, longest first. */
    fun scrub(on: Boolean, line: String, names: Set<String>): String {
        if (!on) return line
        return names.filter { it.length >= 3 }.sortedByDescending { it.length }
            .fold(line) { acc, n -> acc.replace(n, STAND_IN, ignoreCase = true) }
    }

    /**
     * The recent searches once [q] was searched: first in the list, unless the trail is on and
     * the search led to an adult title ([adultPicked]) or reads adult, when it is dropped.
     */
    fun searched(on: Boolean, searches: List<String>, q: String, adultPicked: Boolean): List<String> {
        val query = q.trim()
        val rest = searches.filterNot { it.equals(query, ignoreCase = true) }
        if (on && (adultPicked || AdultContent.looksAdult(query))) return rest
        return (listOf(query) + rest).take(MAX_SEARCHES)
    }

    /** The recent searches the trail keeps. */
    fun searches(on: Boolean, searches: List<String>): List<String> =
        if (!on) searches else searches.filterNot { AdultContent.looksAdult(it) }

    /**
     * The start place [p] with its adult part taken out while the trail is on: an adult title
     * ([adultTitle]) is dropped, an adult group or category ([adultScope]) gives way to
     * [plainGroup]. A place left with nothing in it is dropped when a last channel ([hasLast])
     * can take over.
     */
    fun place(
        on: Boolean,
        p: StartPlace.Place,
        adultScope: Boolean,
        adultTitle: Boolean,
        plainGroup: String?,
        hasLast: Boolean,
    ): StartPlace.Place? {
        if (!on || (!adultScope && !adultTitle)) return p
        val left = p.copy(
            group = if (adultScope) plainGroup else p.group,
            item = if (adultScope || adultTitle) null else p.item,
        )
        return left.takeUnless { it.group == null && it.item == null && hasLast }
    }

    /**
     * What an adult title's episode leaves while the trail is on: a waiting card on a followed
     * show when [always] lets those stay, the follow moved up for a watched one of a [followed]
     * show, else nothing. Off, everything is kept as a card.
     */
    fun episode(on: Boolean, always: Boolean, followed: Boolean, waitingCard: Boolean, watched: Boolean): Episode = when {
        !on -> Episode.Card
        followed && waitingCard && always -> Episode.Card
        followed && watched -> Episode.UpTo
        else -> Episode.Nothing
    }

    /** The ids to clear: the adult records, waiting cards on followed shows aside. */
    fun clear(on: Boolean, kept: List<Kept>): Collection<String> =
        if (!on) emptyList() else kept.filter { it.adult && !it.followedCard }.map { it.id }

    /** Whether tombstoning [row] under [id] is a trail clear (and not a removal to guard against). */
    fun isClear(id: String, row: SyncItem): Boolean = row.kind in TRAIL_KINDS && id == "${row.kind}|${row.key}"

    /** The furthest of the follow's [current] place and [at]. */
    fun upTo(current: NewEpisodes.At?, at: NewEpisodes.At): NewEpisodes.At = if (current == null || at > current) at else current

    /** A series counts as followed while it is on My List ([listed]) and its follow is not [stopped]. */
    fun followed(series: VodItem, stopped: Boolean, listed: List<VodItem>): Boolean =
        !stopped && listed.any { it.id == series.id && it.kind == series.kind }
}
