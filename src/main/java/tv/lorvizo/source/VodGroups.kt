package tv.lorvizo.source

import kotlinx.serialization.json.JsonObject
import tv.lorvizo.lineup.LineupSync

/**
 * Movie and series categories as rows of groups with the viewer's marks (a new name, a place,
 * hidden, locked), kept in the "vodgroup" store under `<fp>/<section>/<categoryId>`; older rows
 * were kept under `<fp>/<categoryId>`, whose kind shows in the id's "m:"/"s:" prefix.
 */
object VodGroups {
    /** A category as the catalog holds it: [total] titles at the source, [loaded] once its first page came. */
    class Category(val id: String, val title: String, val censored: Boolean, val total: Int, val loaded: Boolean)

    /** One row: [title] is the viewer's name for it or the source's ([providerTitle]). */
    data class Group(
        val id: String,
        val title: String,
        val providerTitle: String,
        val count: Int,
        val locked: Boolean,
        val hidden: Boolean,
        val isManual: Boolean = false,
    )

    /** The key segment of a kind: "movie", "series" or "catchup". */
    fun section(kind: VodKind): String = when (kind) {
        VodKind.Movie -> "movie"
        VodKind.Series -> "series"
        VodKind.Catchup -> "catchup"
    }

    private fun prefixed(id: String, kind: VodKind) = id.startsWith(if (kind == VodKind.Series) "s:" else "m:")

    /**
     * The groups of [kind] in the viewer's order: a category belongs to the kind of its loaded
     * titles, else to the kind its id prefix names. Censored ones only when [adult]; hidden ones
     * only with [showHidden]; locked ones are left out when [showLocked] is set, which callers
     * pass when the profile is locked out; [filter] keeps the titles that contain it.
     */
    fun list(
        kind: VodKind,
        cats: List<Category>,
        held: Map<String, Map<VodKind, Int>>,
        adult: Boolean,
        filter: String = "",
        marks: Map<String, LineupSync.Marks> = emptyMap(),
        showHidden: Boolean = false,
        showLocked: Boolean = false,
    ): List<Group> = cats.withIndex().filter { (_, c) ->
        val kinds = held[c.id]?.filterValues { it > 0 }.orEmpty()
        (if (kinds.isNotEmpty()) kind in kinds else prefixed(c.id, kind)) && (adult || !c.censored)
    }.mapNotNull { (i, c) ->
        val m = marks[c.id] ?: LineupSync.Marks()
        if (m.hidden && !showHidden || m.locked && showLocked) return@mapNotNull null
        val title = m.name?.takeIf { it.isNotBlank() } ?: c.title
        if (filter.isNotBlank() && !title.contains(filter.trim(), ignoreCase = true)) return@mapNotNull null
        val count = maxOf(c.total, held[c.id]?.get(kind) ?: 0)
        Triple(i, m.position, Group(c.id, title, c.title, count, m.locked, m.hidden))
    }.sortedWith(compareBy({ it.second ?: Int.MAX_VALUE }, { it.first })).map { it.third }

    /**
     * The category rows to show, in the viewer's order, each with its custom name (null: the
     * source's): hidden ones left out, locked ones only when [open] (and never when [lockedOut]).
     */
    fun rows(ids: List<String>, marks: Map<String, LineupSync.Marks>, open: Set<String>, lockedOut: Boolean): List<Pair<String, String?>> =
        ids.withIndex().filter { (_, id) ->
            val m = marks[id] ?: return@filter true
            !m.hidden && (!m.locked || (!lockedOut && id in open))
        }.sortedWith(compareBy({ marks[it.value]?.position ?: Int.MAX_VALUE }, { it.index }))
            .map { (_, id) -> id to marks[id]?.name?.takeIf { it.isNotBlank() } }

    /** The new places after moving `shown[index]` by [by] rows: every group whose place changes, with its place. */
    fun moved(shown: List<Group>, index: Int, by: Int, marks: Map<String, LineupSync.Marks>): List<Pair<String, Int>> {
        if (index !in shown.indices) return emptyList()
        val to = (index + by).coerceIn(0, shown.lastIndex)
        if (to == index) return emptyList()
        val order = shown.map { it.id }.toMutableList().apply { add(to, removeAt(index)) }
        return order.withIndex().filter { (i, id) -> marks[id]?.position != i }.map { (i, id) -> id to i }
    }

    /** The marks of [kind] for source [fp] from the stored rows (key to value), by category id; newer keys win. */
    fun marksOf(stored: Map<String, JsonObject?>, fp: String, kind: VodKind): Map<String, LineupSync.Marks> {
        val new = "$fp/${section(kind)}/"
        val sections = VodKind.entries.map { "$fp/${section(it)}/" }
        val out = HashMap<String, LineupSync.Marks>()
        for ((key, value) in stored) {
            if (!key.startsWith("$fp/") || sections.any { it != new && key.startsWith(it) }) continue
            val id = if (key.startsWith(new)) key.removePrefix(new) else key.removePrefix("$fp/").takeIf { prefixed(it, kind) } ?: continue
            if (key.startsWith(new) || id !in out) out[id] = LineupSync.marksOf(value)
        }
        return out
    }

    /** The mark of one category among rows already scoped to [fp] and read, the newer key first. */
    fun markIn(scoped: Map<String, LineupSync.Marks>, fp: String, kind: VodKind, categoryId: String): LineupSync.Marks? =
        scoped["$fp/${section(kind)}/$categoryId"] ?: scoped["$fp/$categoryId"]

    /** The keys to write one group's mark under: the current key, and the older one while it [exists]. */
    fun writeKeys(fp: String, kind: VodKind, categoryId: String, exists: (String) -> Boolean): List<String> =
        listOf("$fp/${section(kind)}/$categoryId") + listOf("$fp/$categoryId").filter(exists)

    fun hiddenIds(marks: Map<String, LineupSync.Marks>): Set<String> = marks.filterValues { it.hidden }.keys

    /** A group's title count as "1,234"; nothing while it is unknown (0). */
    fun countNumber(count: Int): String = if (count > 0) "%,d".format(count) else ""
}
