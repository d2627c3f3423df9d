package tv.lorvizo.lineup

import kotlinx.serialization.Serializable
import tv.lorvizo.source.SourceChannel

/** A channel as copy matching sees it: its source name, its group's title and its guide id. */
data class CopyChannel(val id: String, val name: String, val group: String?, val epgId: String?)

/**
 * The viewer's own copy decisions for one playlist: [linked] maps a channel to the channel it was
 * linked with, [apart] holds channels kept on their own. They win over the name matching.
 */
@Serializable
data class CopyLinks(
    val linked: Map<String, String> = emptyMap(),
    val apart: Set<String> = emptySet(),
) {
    fun link(a: String, b: String): CopyLinks =
        if (a == b) this else CopyLinks(linked - a + (a to b), apart - a - b)

    fun unlink(id: String): CopyLinks = CopyLinks(linked - id, apart + id)

    fun reset(id: String): CopyLinks = CopyLinks(linked - id, apart - id)
}

/** The copy groups of one lineup: channels that are one channel in several qualities or groups. */
data class CopyIndex(private val groups: Map<String, Group> = emptyMap()) {
    /** One copy group; [key] stays the same across reloads, [ids] are in lineup order. */
    data class Group(val key: String, val ids: List<String>, private val labels: Map<String, String>) {
        val count: Int get() = ids.size

        /** What tells this copy from the others: "HD", "4K", its group's title. */
        fun label(id: String): String = labels[id].orEmpty()
    }

    /** The group [id] belongs to; null when it has no copies. */
    fun of(id: String): Group? = groups[id]

    fun key(id: String): String? = of(id)?.key

    /** Whether [id] or any of its copies passes [pred]. */
    fun anyCopy(id: String, pred: (String) -> Boolean): Boolean = (of(id)?.ids ?: listOf(id)).any(pred)

    /**
     * [channels] with each copy group reduced to one row, in the place of its first copy: the
     * picked copy when [picks] names one that [byId] holds and [keep] accepts, else that first copy.
     */
    fun collapse(
        channels: List<SourceChannel>,
        keep: (SourceChannel) -> Boolean,
        picks: Map<String, String>,
        byId: Map<String, SourceChannel>,
    ): List<SourceChannel> {
        val seen = HashSet<String>()
        return channels.mapNotNull { c ->
            val g = of(c.id) ?: return@mapNotNull c
            if (!seen.add(g.key)) return@mapNotNull null
            picks[g.key]?.takeIf { it in g.ids }?.let(byId::get)?.takeIf(keep) ?: c
        }
    }
}

object Copies {
    /**
     * Groups [channels] that are one channel: the same name once quality words, a country
     * prefix and brackets are set aside, and no two different guide ids. [links] then moves
     * channels together or keeps them apart.
     */
    fun index(channels: List<CopyChannel>, links: CopyLinks): CopyIndex {
        val names = channels.associate { it.id to Name.of(it.name) }
        // Name key, split by guide id only when one name carries several.
        val auto = channels.groupBy { names.getValue(it.id).base }
            .filterKeys { it.isNotEmpty() }
            .flatMap { (base, same) ->
                val guides = same.mapNotNull { it.epgId }.toSet()
                same.map { it.id to if (guides.size > 1) "$base|${it.epgId.orEmpty()}" else base }
            }.toMap()
        val ids = channels.mapTo(HashSet()) { it.id }
        val parent = HashMap<String, String>()
        fun root(id: String): String {
            var r = id
            while (true) r = parent[r] ?: return r
        }
        fun join(a: String, b: String) {
            if (a in links.apart || b in links.apart) return
            val ra = root(a); val rb = root(b)
            if (ra != rb) parent[ra] = rb
        }
        // A channel linked by hand leaves its name group for the one it was linked with.
        auto.filterKeys { it !in links.linked && it !in links.apart }.entries
            .groupBy({ it.value }, { it.key }).values
            .forEach { same -> same.drop(1).forEach { join(it, same[0]) } }
        for ((a, b) in links.linked) if (a in ids && b in ids) join(a, b)
        val byRoot = channels.groupBy { root(it.id) }.values.filter { it.size > 1 }
        val out = HashMap<String, CopyIndex.Group>()
        for (members in byRoot) {
            // Keyed by the members that joined by name, so a hand link does not move the key.
            val key = (members.filter { it.id !in links.linked }.ifEmpty { members }).minOf { m -> auto[m.id] ?: "#${m.id}" }
            val labels = members.associate { it.id to (names.getValue(it.id).tags.ifEmpty { it.group ?: it.name }) }
            val g = CopyIndex.Group(key, members.map { it.id }, labels)
            members.forEach { out[it.id] = g }
        }
        return CopyIndex(out)
    }

    fun count(n: Int): String = "$n copies"

    /** [candidates] that could be copies of a channel named [name], most likely first. */
    fun <T> likely(name: String, candidates: List<T>, nameOf: (T) -> String): List<T> {
        val mine = Name.of(name)
        val words = mine.base.split(' ').filter { it.isNotEmpty() }.toSet()
        if (words.isEmpty()) return emptyList()
        return candidates.map { it to Name.of(nameOf(it)) }
            .map { (c, n) ->
                val theirs = n.base.split(' ').filter { it.isNotEmpty() }.toSet()
                val score = if (n.base == mine.base) 2.0 else (words intersect theirs).size.toDouble() / (words union theirs).size
                c to score
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    /** A channel name split into what names the channel ([base]) and what tells copies apart. */
    internal class Name(val base: String, val tags: String) {
        companion object {
            private val QUALITY = setOf(
                "hd", "fhd", "uhd", "sd", "hq", "lq", "4k", "8k", "hevc", "h265", "h264", "1080p", "1080i",
                "720p", "576p", "2160p", "50fps", "60fps", "25fps", "raw", "backup", "alt", "vip", "multi",
            )
            private val PREFIX = Regex("""^\s*(\[[^]]*]|\|[^|]*\||[A-Z]{2,3}\s*[:|])\s*""")
            private val BRACKETS = Regex("""[(\[{]([^)\]}]*)[)\]}]""")

            fun of(name: String): Name {
                val noPrefix = name.replaceFirst(PREFIX, "")
                val tags = ArrayList<String>()
                BRACKETS.findAll(noPrefix).forEach { m -> tags += m.groupValues[1].trim() }
                val words = noPrefix.replace(BRACKETS, " ").split(Regex("""[^\p{L}\p{N}+]+""")).filter { it.isNotEmpty() }
                val base = ArrayList<String>()
                for (w in words) if (w.lowercase() in QUALITY) tags += w else base += w.lowercase()
                return Name(base.joinToString(" "), tags.filter { it.isNotEmpty() }.joinToString(" "))
            }
        }
    }
}

/** Which copy of the playing channel is on screen. */
class CopyMoves {
    @Volatile var on: String? = null
        private set

    fun chosen(id: String) {
        on = id
    }
}
