package tv.lorvizo.screens.ui

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import tv.lorvizo.lineup.GroupFolders

/**
 * Presentation state for the group browser: the rendered tree, its keyboard
 * cursor and the search filter, with every transition owned in one place.
 *
 * The cursor always points at something currently visible, or the next D-pad
 * press has nowhere to go. See [reconcile].
 */
class GroupBrowserState {
    /** What the cursor is on. Leaves are addressed by channel key, not row
     *  position, so a list refresh never steers the cursor at a different
     *  channel. */
    sealed interface Cursor {
        data class Folder(val id: GroupFolders.FolderId) : Cursor
        data class Leaf(val key: String) : Cursor
    }

    var query by mutableStateOf("")
        private set
    var expanded by mutableStateOf(setOf<GroupFolders.FolderId>())
        private set
    var cursor by mutableStateOf<Cursor?>(null)
        internal set
    private var entries by mutableStateOf(emptyList<GroupFolders.Entry<String>>())

    /** The selected channel key, opened by [revealSelection]. */
    private var selected: String? = null

    /** Derived, so it recomputes when [entries] or [query] change and not on
     *  anything else — Compose only re-runs it when a read state does. */
    val tree by derivedStateOf { GroupFolders.tree(entries, query) }

    /** The renderable rows the cursor and scrolling index into. Derived so it
     *  only rebuilds when the tree or expansion actually change. */
    val rows by derivedStateOf { GroupFolders.rows(tree, expanded) }

    /** How many channels the current results hold, counting a folder's
     *  children whether or not it is expanded. */
    val count by derivedStateOf { tree.sumOf { if (it is GroupFolders.Folder<*>) it.children.size else 1 } }

    fun token(node: GroupFolders.Node<*>): Cursor =
        when (node) {
            is GroupFolders.Leaf<*> -> Cursor.Leaf(node.entry.key)
            is GroupFolders.Folder<*> -> Cursor.Folder(node.id)
        }

    /** The visible node the cursor is on, or null when there is none. */
    val focused: GroupFolders.Node<String>?
        get() = rows.firstOrNull { token(it) == cursor }

    /** Rebuild from a fresh group. Reveals the selection when it changed, or
     *  when the entries changed while no filter is set; otherwise the cursor
     *  is only kept on a visible row. */
    fun update(values: List<GroupFolders.Entry<String>>, selectedKey: String?) {
        // Compared before assigning, since afterwards the two are always equal.
        val changedEntries = entries != values
        if (changedEntries) entries = values
        val changed = selected != selectedKey
        // Stored before revealSelection, which reads it.
        selected = selectedKey
        if (changed || (changedEntries && query.isEmpty())) revealSelection() else reconcile()
    }

    /** Type to filter. Empty clears it. */
    fun filter(value: String) {
        query = value
        reconcile()
    }

    /** Keep the cursor on something that is actually visible, falling back to
     *  the first row. */
    private fun reconcile() {
        // Empty rows leave the cursor null.
        if (rows.none { token(it) == cursor }) cursor = rows.firstOrNull()?.let(::token)
    }

    fun focus(node: GroupFolders.Node<*>) {
        cursor = token(node)
    }

    /** A row took focus: a pending focus move is dropped and the cursor follows the row. */
    fun onRowFocused(node: GroupFolders.Node<*>, intent: GroupFocusIntent?) {
        intent?.cancel()
        focus(node)
    }

    /** The cursor lands on [leaf]; with [choose] it becomes the selection as well. */
    fun select(leaf: GroupFolders.Leaf<*>, choose: Boolean) {
        focus(leaf)
        if (choose) selected = leaf.entry.key
    }

    /**
     * Move the cursor by [delta] rows, clamped to the ends rather than wrapping.
     */
    fun move(delta: Int) {
        val shown = rows
        if (shown.isEmpty()) {
            cursor = null
            return
        }
        val at = shown.indexOfFirst { token(it) == cursor }
        // Widened to Long so a large delta cannot overflow before clamping; with at 3, lastIndex 9
        // and delta Int.MAX_VALUE, next is 9. A cursor not found in rows lands on row 0 whatever
        // the delta.
        val next = (if (at < 0) 0 else (at.toLong() + delta).coerceIn(0L, shown.lastIndex.toLong()).toInt())
        cursor = token(shown[next])
    }

    /** Open or close [folder], landing the cursor on it. Folders forced open
     *  are left alone. */
    fun toggle(folder: GroupFolders.Folder<*>) {
        // The cursor stays where it was for forced-open folders.
        if (folder.forceOpen) return
        expanded = if (folder.id in expanded) expanded - folder.id else expanded + folder.id
        cursor = Cursor.Folder(folder.id)
    }

    /**
     * Walk back one meaningful step: clear the filter first, otherwise close
     * the focused leaf's folder or the focused open folder. Reports whether
     * anything changed.
     */
    fun back(): Boolean {
        if (query.isNotEmpty()) {
            // This already reconciles the cursor; revealing afterwards prefers the selection when
            // it is visible.
            filter("")
            revealSelection()
            return true
        }
        val target =
            when (val focused = focused) {
                is GroupFolders.Leaf<String> -> focused.folderId
                is GroupFolders.Folder<String> -> focused.id.takeIf { it in expanded }
                else -> null
            } ?: return false
        // Closing the folder hides its leaves, so the cursor moves onto the folder to stay
        // visible.
        expanded = expanded - target
        cursor = Cursor.Folder(target)
        return true
    }

    /** Open the selected channel's group and move the cursor onto it. */
    fun revealSelection() {
        // With nothing selected there is nothing to open; only keep the cursor visible.
        val key = selected ?: return reconcile()
        // Searches the unfiltered tree, so the folder is found and opened even when the query
        // hides it.
        val folder = GroupFolders.folderFor(GroupFolders.tree(entries), key)
        if (folder != null) expanded = expanded + folder
        // A selection hidden by the filter must not become the cursor, so fall back to a visible
        // row.
        if (rows.none { it is GroupFolders.Leaf<*> && it.entry.key == key }) return reconcile()
        cursor = Cursor.Leaf(key)
    }
}
