package tv.lorvizo.screens.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import tv.lorvizo.account.SyncItem
import tv.lorvizo.lineup.LineupEntry
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.Store
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

class AppState(private val store: Store, private val library: Library, private val marks: Marks) {
    private val groupBrowsers: MutableMap<GroupScope, GroupBrowserState> = mutableMapOf()
    /**
     * Insertion order matters: the newest owned and active registration takes keys. Re-registering
     * an existing token keeps its original position.
     */
    private val groupKeys = LinkedHashMap<Any, GroupKeys>()
    private var repeat = 0

    fun groupBrowser(scope: GroupScope) = groupBrowsers.getOrPut(scope) { GroupBrowserState() }
    internal fun ownGroupKeys(token: Any, owned: () -> Boolean, active: () -> Boolean,
                              back: () -> Boolean = { false }, handle: (KeyEvent) -> Boolean): () -> Unit {
        val scoped = GroupKeys(owned, active, back, handle); groupKeys[token] = scoped
        // The returned closure removes the entry only if it is still this exact registration, so a
        // stale disposer never drops a newer one put under the same token.
        return { if (groupKeys[token] === scoped) groupKeys.remove(token) }
    }
    private fun groupBack(): Boolean {
        if (blockingDialogOpen() || controlsNoteOpen || controlsHelpOpen || skipSizesDraft != null) return false
        return groupKeys.values.lastOrNull { it.owned() && it.active() }?.back?.invoke() ?: false
    }
    private fun groupKey(event: KeyEvent): Boolean? {
        // Null means no registration wants keys at all; false below means one does but is blocked
        // by a dialog, note, help or skip-size draft.
        val scoped = groupKeys.values.lastOrNull { it.owned() && it.active() } ?: return null
        if (blockingDialogOpen() || controlsNoteOpen || controlsHelpOpen || skipSizesDraft != null) return false
        // Enter is swallowed while a repeat is pending.
        if (repeat > 0 && (event.key == Key.Enter || event.key == Key.NumPadEnter)) return true
        // Right-to-left layouts swap left and right before the owner sees the key.
        val key = if (w.rightToLeft) when (event.key) { Key.DirectionLeft -> Key.DirectionRight; Key.DirectionRight -> Key.DirectionLeft; else -> event.key } else event.key
        // A new event is built only when the key was swapped, so other keys reach the owner
        // unchanged.
        return scoped.handle(if (key == event.key) event else KeyEvent(key, event.type, event.utf16CodePoint, event.isCtrlPressed, event.isMetaPressed, event.isAltPressed, event.isShiftPressed, event.nativeKeyEvent))
    }
    fun groupEntries() = lineup().entries
    /**
     * An unknown id gives an empty title.
     */
    fun groupTitle(id: String) = groupEntries().find { it.id == id }?.title ?: ""
    fun favourites() = library.inAnyList()
    fun favouritesOf(fp: String) = library.inAnyList(fp)
    /**
     * True when any copy of the channel in the lineup is in a list.
     */
    fun isFavourite(row: LiveRow) = favouritesOf(row.fp).let { favourites -> row.lineup.copies.anyCopy(row.channel.id) { it in favourites } }

    fun chooseGroup(shown: LineupEntry) {
        if (!ordinaryAllowed) return
        // The current entry with the same id decides, not the one that was shown.
        val entry = groupEntries().find { it.id == shown.id } ?: return
        val locked = entry.locked
        if (locked && !entry.open) {
            // Scope, catalog identity and config are captured so a PIN entered after any of them
            // changed asks again instead of unlocking a stale entry.
            val owner = groupScope("live"); val source = catalog; val sourceConfig = config
            askPin = PinAsk(w.common.pinFor(entry.title)) {
                if (groupScope("live") != owner || catalog !== source || config != sourceConfig) return@PinAsk w.common.tryAgain
                unlock(entry, it)
            }
        } else { groupId = entry.id; column = Column.Groups; highlight(liveRows(entry.id).firstOrNull()) }
    }

    fun vodMarks(kind: VodKind) = vodMarksOf(catalog.sourceFp, kind)
    fun vodMarksOf(fp: String, kind: VodKind) =
        VodGroups.marksOf(store.of("", "vodgroup").associate { it.key to (it.value as? JsonObject) }, fp, kind)

    fun markVodGroup(kind: VodKind, categoryId: String, change: (LineupSync.Marks) -> LineupSync.Marks) = markVodGroupOf(catalog.sourceFp, kind, categoryId, change)

    fun markVodGroupOf(fp: String, kind: VodKind, categoryId: String, change: (LineupSync.Marks) -> LineupSync.Marks) {
        if (fp.isEmpty()) return  // Nothing to mark without a source fingerprint.
        val kindName = "vodgroup"
        // The trailing slash keeps fingerprint "ab" from matching keys that start with "abc/".
        val scoped = store.of("", kindName).filter { it.key.startsWith("$fp/") }
            .associate { it.key to LineupSync.marksOf(it.value as? JsonObject) }
        val current = VodGroups.markIn(scoped, fp, kind, categoryId) ?: LineupSync.Marks()
        // The change is written under every key VodGroups gives for this group.
        val stored = LineupSync.groupValue(change(current))
        // writeKeys is told which keys already exist in the store.
        for (key in VodGroups.writeKeys(fp, kind, categoryId) { written -> store.of("", kindName).any { it.key == written } })
            store.put("", kindName, key, stored)
    }

    // Hides and shows many groups in one store batch. A null value is stored as JsonNull and flagged as removed.
    fun markVodGroupsOf(fp: String, kind: VodKind, hide: List<String>, show: List<String>) {
        if (fp.isEmpty()) return
        val kindName = "vodgroup"
        val scoped = store.of("", kindName).filter { it.key.startsWith("$fp/") }
            .associate { it.key to LineupSync.marksOf(it.value as? JsonObject) }
        // Every item in the batch shares one timestamp.
        val now = nowMillis()
        val items = ArrayList<SyncItem>()
        // Show items are added after hide items, so an id in both lists gets its show value later
        // in the batch.
        for ((albums, hidden) in listOf(hide to true, show to false)) for (categoryId in albums) {
            val current = VodGroups.markIn(scoped, fp, kind, categoryId) ?: LineupSync.Marks()
            val value = LineupSync.groupValue(current.copy(hidden = hidden))
            for (key in VodGroups.writeKeys(fp, kind, categoryId) { written -> store.of("", kindName).any { it.key == written } })
                items += SyncItem("", kindName, key, value ?: JsonNull, now, value == null)
        }
        store.putAll(items)
    }

}
