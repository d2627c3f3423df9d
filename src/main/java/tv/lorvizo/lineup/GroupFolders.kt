package tv.lorvizo.lineup

/**
 * Provider group names often carry a common lead ("UK | Sports", "UK | News"); groups sharing one
 * are folded into a folder of that name, the rest stay at the top.
 */
object GroupFolders {
    /** One group: [key] names it in the browser, [title] is what shows (the viewer's name). */
    data class Entry<T>(val key: String, val title: String, val providerTitle: String, val value: T)

    data class FolderId(val id: String)

    sealed interface Node<T>

    /** [forceOpen] while a search shows its matches. */
    data class Folder<T>(
        val id: FolderId,
        val title: String,
        val children: List<Leaf<T>>,
        val forceOpen: Boolean = false,
    ) : Node<T> {
        val name: String get() = title
    }

    /** A group, inside the folder [folderId] or at the top (null), titled without the folder's lead. */
    data class Leaf<T>(val entry: Entry<T>, val title: String, val folderId: FolderId?) : Node<T>

    private val LEAD = Regex("""\s*[|:»/]\s*|\s+[-–]\s+""")

    /** The folders and top-level groups of [entries], in their order, narrowed to [query]. */
    fun <T> tree(entries: List<Entry<T>>, query: String = ""): List<Node<T>> {
        val split = entries.associateWith { e ->
            LEAD.find(e.providerTitle)?.takeIf { it.range.first > 0 && it.range.last < e.providerTitle.lastIndex }
                ?.let { e.providerTitle.substring(0, it.range.first).trim() to e.providerTitle.substring(it.range.last + 1).trim() }
        }
        val shared = split.values.filterNotNull().groupingBy { it.first.lowercase() }.eachCount().filterValues { it > 1 }.keys
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        val matching = entries.filter { e -> words.all { it in e.title.lowercase() || it in e.providerTitle.lowercase() } }

        fun folderOf(e: Entry<T>) = split[e]?.takeIf { it.first.lowercase() in shared }
        val children = matching.mapNotNull { e ->
            folderOf(e)?.let { (lead, rest) ->
                Leaf(e, if (e.title != e.providerTitle) e.title else rest, FolderId(lead.lowercase()))
            }
        }.groupBy { it.folderId!! }
        val placed = HashSet<FolderId>()
        // A folder takes the place of its first group.
        return matching.mapNotNull { e ->
            val lead = folderOf(e)?.first ?: return@mapNotNull Leaf(e, e.title, null)
            val id = FolderId(lead.lowercase())
            if (placed.add(id)) Folder(id, lead, children.getValue(id), forceOpen = words.isNotEmpty()) else null
        }
    }

    /** The rows to draw: every top-level node, and the groups of open folders under theirs. */
    fun <T> rows(tree: List<Node<T>>, expanded: Set<FolderId>): List<Node<T>> = tree.flatMap { node ->
        if (node is Folder && (node.forceOpen || node.id in expanded)) listOf(node) + node.children else listOf(node)
    }

    /** The folder holding the group [key]; null when it sits at the top or is not there. */
    fun <T> folderFor(tree: List<Node<T>>, key: String): FolderId? =
        tree.filterIsInstance<Folder<T>>().firstOrNull { f -> f.children.any { it.entry.key == key } }?.id
}
