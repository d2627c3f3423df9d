package tv.lorvizo.lineup

import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceGroup
import tv.lorvizo.words.w

/** Everything one playlist's lineup is built from. */
data class LineupInputs(
    val sourceFp: String,
    val groups: List<SourceGroup>,
    val channels: List<SourceChannel>,
    val channelMarks: Map<String, ChannelMark>,
    val groupMarks: Map<String, GroupMark>,
    /** Favourite lists as key to name, in their order. */
    val lists: List<Pair<String, String>> = emptyList(),
    /** Each list's channel ids, in its order. */
    val favourites: Map<String, List<String>> = emptyMap(),
    /** Recent channel ids, newest first. */
    val recent: List<String> = emptyList(),
    val adult: AdultContent.Adult,
    val copies: CopyLinks = CopyLinks(),
    /** Copy group key to the copy to play. */
    val copyPicks: Map<String, String> = emptyMap(),
)

/**
 * One row of the group list. [locked] rows keep their channels back until [open]; [hidden] is
 * only ever set on a hidden group that is still the selected one.
 */
data class LineupEntry(
    val id: String,
    val kind: Kind,
    val title: String,
    val count: Int,
    val hidden: Boolean = false,
    val locked: Boolean = false,
    val open: Boolean = true,
) {
    enum class Kind { All, Favorites, Recent, Sports, Group }
}

/**
 * What the Live TV page shows: the group list, the selected [entry] and its [channels], every
 * [visible] channel (copies collapsed), every visible channel by id (copies included) and the
 * copy groups.
 */
data class Lineup(
    val entries: List<LineupEntry> = emptyList(),
    val entry: LineupEntry? = null,
    val channels: List<SourceChannel> = emptyList(),
    val visible: List<SourceChannel> = emptyList(),
    val byId: Map<String, SourceChannel> = emptyMap(),
    val copies: CopyIndex = CopyIndex(),
)

internal const val ALL = "@all"
internal const val RECENT = "@recent"
internal const val SPORTS = "@sports"
internal const val LIST = "@list:"

/**
 * Builds the lineup of one playlist for one profile, [selected] being an entry id: [ALL],
 * [RECENT], [SPORTS], "[LIST]<key>" or a group id.
 *
 * - Groups follow the viewer's order (marked groups first), then the source's; names are the
 *   viewer's when renamed.
 * - Hidden groups and channels (the viewer's marks, the profile's hides) are left out; a hidden
 *   group that is still [selected] stays listed, flagged hidden.
 * - Adult groups and channels show only where the profile allows adult content and the hub does
 *   not hold it; never on [kids].
 * - A locked group needs a parental PIN ([hasPin]) to count as locked. It is left out for kids
 *   and profiles locked out (unless a grown-up allowed it), otherwise listed with its channels
 *   kept back until its id is in [unlocked].
 * - Copies of one channel show as one row: the picked copy, else the first.
 * - Favourite lists, recent channels and, with [sports], the sports entry lead the list.
 */
fun buildLineup(
    inputs: LineupInputs,
    selected: String,
    unlocked: Set<String>,
    hasPin: Boolean,
    kids: Boolean,
    limits: ProfileLimits,
    sports: Boolean = false,
): Lineup {
    val fp = inputs.sourceFp
    val adultShows = !kids && limits.adult && !limits.hubOn
    val lockedOut = kids || limits.lockedOut

    class Kept(val group: SourceGroup, val index: Int, val entry: LineupEntry)
    val kept = inputs.groups.withIndex().mapNotNull { (i, g) ->
        val mark = inputs.groupMarks[g.id]
        val hidden = mark?.hidden == true
        val locked = mark?.locked == true && hasPin && !limits.allowsGroup(fp, g.id)
        when {
            !adultShows && g.id in inputs.adult.groups -> null
            limits.hidesGroup(fp, ProfileLimits.LIVE, g.id) -> null
            hidden && g.id != selected -> null
            locked && lockedOut -> null
            else -> Kept(g, i, LineupEntry(g.id, LineupEntry.Kind.Group, mark?.name ?: g.title, 0, hidden, locked, !locked || g.id in unlocked))
        }
    }.sortedWith(compareBy({ inputs.groupMarks[it.group.id]?.sortKey ?: Int.MAX_VALUE }, { it.index }))

    val sourceOrder = inputs.channels.withIndex().associate { (i, c) -> c.id to i }
    val shown = inputs.channels.filter { c ->
        val mark = inputs.channelMarks[c.id]
        mark?.hidden != true && (adultShows || c.id !in inputs.adult.channels) &&
            !limits.hidesChannel(fp, c.groupId, c.id)
    }.sortedWith(compareBy({ inputs.channelMarks[it.id]?.sortKey ?: Int.MAX_VALUE }, { sourceOrder[it.id] }))
        .map { c -> inputs.channelMarks[c.id]?.name?.let { c.copy(name = it) } ?: c }
    val inGroup = shown.groupBy { it.groupId }
    val known = inputs.groups.mapTo(HashSet()) { it.id }
    // Channels of groups that are shown and open, then those the source put in no group.
    val open = kept.filter { it.entry.open }.flatMap { inGroup[it.group.id].orEmpty() } +
        shown.filter { it.groupId !in known }
    val byId = open.associateBy { it.id }

    val titles = inputs.groups.associate { it.id to it.title }
    val names = inputs.channels.associate { it.id to it.name }
    val copies = Copies.index(open.map { CopyChannel(it.id, names[it.id] ?: it.name, titles[it.groupId], it.epgId) }, inputs.copies)
    fun collapsed(list: List<SourceChannel>) = copies.collapse(list, { true }, inputs.copyPicks, byId)

    val all = collapsed(open)
    val rows = LinkedHashMap<LineupEntry, List<SourceChannel>>()
    rows[LineupEntry(ALL, LineupEntry.Kind.All, EntryTitles.all(), all.size)] = all
    for ((key, name) in inputs.lists) {
        val list = collapsed(inputs.favourites[key].orEmpty().mapNotNull(byId::get))
        rows[LineupEntry(LIST + key, LineupEntry.Kind.Favorites, name, list.size)] = list
    }
    val recent = collapsed(inputs.recent.mapNotNull(byId::get))
    if (recent.isNotEmpty() || selected == RECENT) rows[LineupEntry(RECENT, LineupEntry.Kind.Recent, EntryTitles.recent(), recent.size)] = recent
    if (sports) rows[LineupEntry(SPORTS, LineupEntry.Kind.Sports, EntryTitles.sports(), 0)] = emptyList()
    for (k in kept) {
        val list = collapsed(inGroup[k.group.id].orEmpty())
        rows[k.entry.copy(count = list.size)] = list
    }

    val entry = rows.keys.firstOrNull { it.id == selected }
    return Lineup(
        entries = rows.keys.toList(),
        entry = entry,
        channels = entry?.takeIf { it.open }?.let { rows.getValue(it) }.orEmpty(),
        visible = all,
        byId = byId,
        copies = copies,
    )
}

/** The titles of the lineup's own entries, in the current language. */
private object EntryTitles {
    fun all() = w.library.all
    fun recent() = w.player.recentChannels
    fun sports() = w.common.sports
}
