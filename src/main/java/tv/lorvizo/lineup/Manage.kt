package tv.lorvizo.lineup

import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceGroup
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

/** [ids] with [id] moved [by] places; null when it is not there or would leave the list. */
fun moved(ids: List<String>, id: String, by: Int): List<String>? {
    val from = ids.indexOf(id)
    val to = from + by
    if (from < 0 || by == 0 || to !in ids.indices) return null
    return ids.toMutableList().apply { add(to, removeAt(from)) }
}

/** The manage screen's view of a lineup: every group and channel, hidden ones included. */
object ManageLineup {
    data class Group(
        val id: String,
        val title: String,
        val count: Int,
        val hidden: Boolean,
        val hiddenForProfile: Boolean,
        val locked: Boolean,
    ) {
        val shown: Boolean get() = !hidden && !hiddenForProfile
    }

    data class Channel(
        val id: String,
        val title: String,
        val number: Int,
        val hidden: Boolean,
        val hiddenForProfile: Boolean,
    ) {
        val shown: Boolean get() = !hidden && !hiddenForProfile
    }

    /**
     * Every group in the viewer's order; adult ones (their `adult` flag) only where [adult]
     * content may show. [profileHidden] tells the groups hidden for the profile by id.
     */
    fun groups(
        groups: List<SourceGroup>,
        channels: List<SourceChannel>,
        groupMarks: Map<String, GroupMark>,
        channelMarks: Map<String, ChannelMark>,
        adult: Boolean,
        profileHidden: (String) -> Boolean = { false },
    ): List<Group> {
        val counts = channels.filter { (adult || !it.adult) && channelMarks[it.id]?.hidden != true }
            .groupingBy { it.groupId }.eachCount()
        return groups.withIndex()
            .filter { (_, g) -> adult || !g.adult }
            .sortedWith(compareBy({ groupMarks[it.value.id]?.sortKey ?: Int.MAX_VALUE }, { it.index }))
            .map { (_, g) ->
                val mark = groupMarks[g.id]
                Group(g.id, mark?.name ?: g.title, counts[g.id] ?: 0, mark?.hidden == true, profileHidden(g.id), mark?.locked == true)
            }
    }

    /** The channels of one group in the viewer's order; [profileHidden] is asked by channel id. */
    fun channels(
        groupId: String,
        channels: List<SourceChannel>,
        channelMarks: Map<String, ChannelMark>,
        adult: Boolean,
        profileHidden: (String) -> Boolean = { false },
    ): List<Channel> = channels.withIndex()
        .filter { (_, c) -> c.groupId == groupId && (adult || !c.adult) }
        .sortedWith(compareBy({ channelMarks[it.value.id]?.sortKey ?: Int.MAX_VALUE }, { it.index }))
        .map { (_, c) ->
            val mark = channelMarks[c.id]
            Channel(c.id, mark?.name ?: c.name, c.number, mark?.hidden == true, profileHidden(c.id))
        }

    /** "12 channels · Hidden": the count, then how it is hidden; [who] names a signed-in profile. */
    fun groupLine(g: Group, who: String?): String = listOfNotNull(
        w.library.channelsCount(g.count),
        w.account.hidden.takeIf { g.hidden },
        (if (who != null) w.account.hiddenJustForThem else w.account.hidden).takeIf { g.hiddenForProfile && !g.hidden },
    ).joinToString(" · ")
}

/** The sections bulk hiding works on; [key] is the section's segment in hide keys. */
enum class BulkSection(val kind: VodKind?) {
    Live(null),
    Movies(VodKind.Movie),
    Series(VodKind.Series);

    val key: String get() = kind?.let(VodGroups::section) ?: ProfileLimits.LIVE
}

/** Show all, hide all or invert many groups at once. */
object BulkGroups {
    /** One group; a [fixed] one (hidden for everyone, or locked out) is never switched. */
    data class Item(val key: String, val name: String, val hidden: Boolean, val fixed: Boolean = false)

    enum class Action { ShowAll, HideAll, Invert }

    /** The groups to hide and to show. */
    data class Plan(val hide: List<Item>, val show: List<Item>) {
        val changed: Int get() = hide.size + show.size
        val isEmpty: Boolean get() = changed == 0

        /** The plan that puts things back. */
        fun undo(): Plan = Plan(show.map { it.copy(hidden = false) }, hide.map { it.copy(hidden = true) })
    }

    fun plan(action: Action, items: List<Item>): Plan {
        val free = items.filter { !it.fixed }
        return Plan(
            hide = if (action == Action.ShowAll) emptyList() else free.filter { !it.hidden },
            show = if (action == Action.HideAll) emptyList() else free.filter { it.hidden },
        )
    }

    /** The items whose name holds every word of [query]; all of them for a blank query. */
    fun narrowed(items: List<Item>, query: String): List<Item> {
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        return items.filter { item -> words.all { it in item.name.lowercase() } }
    }
}
