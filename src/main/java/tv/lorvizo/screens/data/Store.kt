package tv.lorvizo.screens.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import tv.lorvizo.account.RemovalGuard
import tv.lorvizo.account.SyncItem
import tv.lorvizo.follow.Follow
import tv.lorvizo.kids.KidsRetentionAnchor
import tv.lorvizo.kids.KidsSync
import tv.lorvizo.lineup.AdultTrail
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.platform.randomUuid
import tv.lorvizo.screens.compat.nanoTime
import tv.lorvizo.screens.compat.readLines
import tv.lorvizo.screens.compat.readText
import tv.lorvizo.screens.compat.writeText

/**
 * Local store.
 *
 * Guests keep their rows under the [LOCAL] profile; a signed-in account uses
 * the same store under its own profile id.
 *
 * Every change is stamped and marked dirty. The caller pushes [pending] rows,
 * confirms them with [sent], and folds pulled rows in with [merge].
 *
 * Writing is coalesced: [save] only marks the file due, and [flush] writes it now.
 */
class Store(
    private val dir: File,
    private val wallMs: () -> Long = { nowMillis() },
    private val monotonicMs: () -> Long = { nanoTime() / 1_000_000L },
    private val retentionProcess: String = RETENTION_PROCESS,
) {
    // Unknown keys are ignored so a file holding extra fields still loads; any decode failure
    // drops the whole file and starts empty.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /** Everything, keyed by `profileId|kind|key`. Compose reads this directly. */
    var items by mutableStateOf<Map<String, SyncItem>>(emptyMap())
        private set

    /** True when [items] came off the file, false when it is the empty fallback. */
    var loadedFromDisk = false
        private set

    /** Keys written since the last push, for crossing restarts. */
    private val dirty = mutableSetOf<String>()

    private val lock = Any()

    private val writing by lazy {
        WriteLater("store-save") {
            // Rows and dirty bits are copied together under the lock, so the file always pairs
            // each row with its own dirty bit, and the disk write runs without holding the lock.
            val (now, waiting) = synchronized(lock) { items to dirty.toSet() }
            dir.mkdirs()
            val tmp = File(dir, "items.json.tmp")
            // Each row is written with whether it still waits for the push;
            // the constructor reads those bits back.
            tmp.writeText(json.encodeToString(
                ListSerializer(Kept.serializer()),
                now.values.map { Kept(it, id(it) in waiting) },
            ))
            tmp.setReadable(false, false)
            tmp.setReadable(true, true) // owner-only
            // The rename replaces the file whole, so a reader never sees a half-written one.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private val kidsClockFile = File(dir, "kids-clock-floor")
    private var kidsClock = runCatching {
        kidsClockFile.readLines().let { lines ->
            KidsRetentionAnchor(
                utcMs = lines[0].toLong().coerceAtLeast(0L),
                elapsedMs = lines.getOrNull(1)?.toLongOrNull() ?: 0L,
                boot = lines.getOrNull(2)?.takeIf(String::isNotBlank),
            )
        }
    }.getOrElse { KidsRetentionAnchor(0L, 0L, null) }
    private var purgedDay = Long.MIN_VALUE
    private var purgedItems: Map<String, SyncItem>? = null

    init {
        // A missing or unreadable file leaves items empty and loadedFromDisk false.
        val kept = runCatching {
            json.decodeFromString(ListSerializer(Kept.serializer()), file.readText())
        }.getOrNull()
        if (kept != null) {
            loadedFromDisk = true
            items = kept.associate { id(it.item) to it.item }
            // Restoring the dirty bits keeps rows written before a restart in the next push.
            kept.filter { it.dirty }.mapTo(dirty) { id(it.item) }
        }
        // Rows may have expired while the app was closed.
        purgeKidsTime()
    }

    private val file: File
        get() = File(dir, "items.json")

    fun trustKidsTime(now: Long) {
        if (now <= 0L) return
        synchronized(lock) {
            val elapsed = monotonicMs()
            // A trusted time only raises the floor; the stored clock never moves back below its
            // current reading.
            val guarded = kidsClock.now(elapsed, retentionProcess).coerceAtLeast(now)
            val next = KidsRetentionAnchor(guarded, elapsed, retentionProcess)
            dir.mkdirs()
            val temporary = File(dir, "kids-clock-floor.tmp")
            temporary.writeText("${next.utcMs}\n${next.elapsedMs}\n${next.boot}\n")
            // The in-memory clock advances only after the file holds the new value; a failed
            // rename throws and leaves both unchanged.
            Files.move(temporary.toPath(), kidsClockFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            kidsClock = next
        }
        purgeKidsTime()
    }

    fun purgeKidsTime(): Int {
        val count = synchronized(lock) {
            val now = kidsClock.now(monotonicMs(), retentionProcess)
            // With no usable clock reading nothing is purged.
            if (now <= 0L) return 0
            // Whole UTC days, e.g. 172_800_000 ms is day 2.
            val day = now / 86_400_000L
            // Items is replaced on every change, so an identical reference on the same day means
            // nothing new can have expired.
            if (day == purgedDay && purgedItems === items) return 0
            val expired = items.filterValues { KidsSync.expired(it.kind, it.key, now) }.keys
            if (expired.isNotEmpty()) {
                items = items - expired
                dirty.removeAll(expired)
            }
            purgedDay = day
            purgedItems = items
            expired.size
        }
        // Expiry is written at once rather than waiting for the coalesced save.
        if (count > 0) flush()
        return count
    }

    /** Everything stored for this profile and kind. */
    fun of(profileId: String, kind: String): List<SyncItem> {
        purgeKidsTime()
        return items.values
            .filter { it.profileId == profileId && it.kind == kind && !it.deleted }
    }

    fun get(profileId: String, kind: String, key: String): SyncItem? {
        purgeKidsTime()
        return items["$profileId|$kind|$key"]?.takeIf { !it.deleted }
    }

    /**
     * Write, or with a null [value] delete.
     *
     * Deletions are kept as tombstones rather than removed, because removing a
     * row lets an older copy arriving from the server read as news.
     */
    fun put(profileId: String, kind: String, key: String, value: JsonElement?, at: Long = wallMs()) {
        synchronized(lock) {
            val item = SyncItem(profileId, kind, key, value ?: JsonNull, at, value == null)
            // Clearing a row that is not here is not news.
            if (value == null && items[id(item)] == null) return
            items = items + (id(item) to item)
            dirty.add(id(item))
            save()
        }
    }

    /**
     * Fold in what the server holds.
     *
     * Newer wins per row, and a pulled row wins a tie. Private Kids rows are
     * always taken as pulled, and follows holding values on both sides are
     * merged by [Follow.mergeValues].
     */
    fun merge(pulled: List<SyncItem>) {
        synchronized(lock) {
            // Nothing pulled means nothing to save.
            if (pulled.isEmpty()) return@synchronized
            val next = items.toMutableMap()
            for (p in pulled) {
                val mine = next[id(p)]
                // Deleted or non-object values give null here, which sends the row to plain
                // newer-wins below.
                val mineValue = (mine?.takeIf { !it.deleted }?.value as? JsonObject)
                val theirValue = (p.takeIf { !it.deleted }?.value as? JsonObject)
                // Private Kids rows are never dirty, and pending() skips them anyway.
                if (KidsConfiguration.privateItem(p.kind, p.key)) {
                    next[id(p)] = p
                    dirty.remove(id(p))
                    continue
                }
                if ((p.kind == "follow" || p.kind == "tfollow") &&
                    mine != null && mineValue != null && theirValue != null) {
                    val (merged, ahead) = Follow.mergeValues(mineValue, mine.updatedAt, theirValue, p.updatedAt)
                    // When the local side is ahead the merged row is stamped past the pulled one
                    // and stays dirty so it goes back up, e.g. mine at 100 and theirs at 120 gives
                    // 121.
                    next[id(p)] = p.copy(value = merged, updatedAt = if (ahead) maxOf(mine.updatedAt, p.updatedAt + 1) else p.updatedAt)
                    if (ahead) dirty.add(id(p)) else dirty.remove(id(p))
                } else if (mine == null || p.updatedAt >= mine.updatedAt) {
                    next[id(p)] = p
                    dirty.remove(id(p))
                }
            }
            items = next
            save()
        }
    }

    /**
     * Tombstone the given `kind|key` ids for this profile.
     *
     * Malformed ids and rows that are not live are skipped. Returns how many
     * rows were cleared.
     */
    fun clear(profileId: String, ids: Collection<String>, at: Long = wallMs()): Int = synchronized(lock) {
        // One write, not one per title.
        val gone = ids.mapNotNull { rawId ->
            val (kind, key) = rawId.split('|', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            items["$profileId|$kind|$key"]?.takeUnless { it.deleted }?.let { row ->
                // Rows AdultTrail reports clear carry "adult", which holdWipes passes to
                // RemovalGuard as a separate list.
                val cleared = "adult".takeIf { AdultTrail.isClear(rawId, row) }
                SyncItem(profileId, kind, key, JsonNull, at, true, cleared)
            }
        }
        if (gone.isEmpty()) return@synchronized 0
        items = items + gone.associateBy(::id)
        dirty.addAll(gone.map(::id))
        save()
        gone.size
    }

    /** Write a batch of rows and mark them for the next push. */
    fun putAll(made: List<SyncItem>) {
        synchronized(lock) {
            if (made.isEmpty()) return@synchronized
            items = items + made.associateBy(::id)
            dirty.addAll(made.map(::id))
            save()
        }
    }

    fun pending(): List<SyncItem> {
        purgeKidsTime()
        return synchronized(lock) {
            dirty.mapNotNull { id -> items[id] }
                .filter { it.profileId != LOCAL && !KidsConfiguration.privateItem(it.kind, it.key) }
                .sortedBy { it.updatedAt }
        }
    }

    /** Forget what we have pushed. */
    fun sent(sent: List<SyncItem>) {
        synchronized(lock) {
            for (s in sent) {
                // A row rewritten while its push was in flight has a newer stamp and stays dirty.
                if (items[id(s)]?.updatedAt == s.updatedAt) dirty.remove(id(s))
            }
            save()
        }
    }

    /**
     * Hold back mass removals from the push.
     *
     * The dirty tombstones of each signed-in profile are checked by
     * [RemovalGuard] against the rows that profile still holds. Held
     * tombstones are dropped from [items] and from the push.
     *
     * Returns one [RemovalGuard.Verdict] per held profile, empty when nothing
     * was held.
     */
    fun holdWipes(): Map<String, RemovalGuard.Verdict> = synchronized(lock) {
        val held = mutableMapOf<String, RemovalGuard.Verdict>()
        // Only tombstones still waiting for the push are weighed.
        val removed = dirty.mapNotNull { items[it] }
            .filter { it.deleted && it.profileId != LOCAL && !KidsConfiguration.privateItem(it.kind, it.key) }
            .groupBy { it.profileId }
        for ((profileId, gone) in removed) {
            val know = items.values
                .filter { it.profileId == profileId && !it.deleted && !KidsConfiguration.privateItem(it.kind, it.key) }
                .map { "${it.kind}|${it.key}" }
            val verdict = RemovalGuard.check(
                know,
                gone.map { "${it.kind}|${it.key}" },
                gone.filter { it.cleared != null }.map { "${it.kind}|${it.key}" },
            )
            if (verdict.held.isEmpty()) continue
            val drop = gone.filter { "${it.kind}|${it.key}" in verdict.held }
                .map { id(it) }.toSet()
            // With the tombstone gone no local row remains, so a later merge takes the server copy
            // back.
            items = items - drop
            dirty.removeAll(drop)
            held[profileId] = verdict
        }
        if (held.isNotEmpty()) save()
        held
    }

    /**
     * Move guest rows into an account after first sign-in.
     *
     * Moves, not copies.
     */
    fun adopt(profileId: String) {
        synchronized(lock) {
            // Marks are converted first, so the filter below can skip them.
            marksUp()
            // Marks go up through marksUp() above; device rows stay with the device.
            val local = items.values.filter {
                it.profileId == LOCAL && it.kind != "device" && it.kind != "mark" &&
                    !KidsConfiguration.privateItem(it.kind, it.key)
            }
            if (local.isEmpty()) return@synchronized
            // Moved rows are stamped no older than the moment of sign-in.
            val moved = local.map { it.copy(profileId = profileId, updatedAt = maxOf(it.updatedAt, wallMs())) }
            items = (items - local.map(::id).toSet()) + moved.associateBy(::id)
            // Guest ids no longer exist, so their dirty bits go with them.
            dirty.removeAll(local.map(::id).toSet())
            dirty.addAll(moved.map(::id))
            save()
        }
    }

    fun marksUp() {
        synchronized(lock) {
            val local = items.values.filter { it.profileId == LOCAL && it.kind == "mark" }
            if (local.isEmpty()) return@synchronized
            val up = Marks.goingUp(items.values)
            items = (items - local.map(::id).toSet()) + up.associateBy(::id)
            dirty.removeAll(local.map(::id).toSet())
            dirty.addAll(up.map(::id))
            save()
        }
    }

    /**
     * Drop account rows on sign-out, keeping guest rows and settings.
     *
     * Marks returned by [Marks.keptOnSignOut] replace the local marks.
     */
    fun forgetAccount() {
        synchronized(lock) {
            val marks = Marks.keptOnSignOut(items.values)
            // Kept marks replace the local ones before the filter below, which keeps every LOCAL
            // row.
            if (marks.isNotEmpty()) items = items.filterValues { it.profileId != LOCAL || it.kind != "mark" } + marks.associateBy(::id)
            // Settings stay from every profile; other account rows go.
            items = items.filterValues { it.profileId == LOCAL || it.kind == "setting" }
            // Dirty bits of dropped rows would point at nothing.
            dirty.retainAll(items.keys)
            save()
        }
    }

    private fun save() = writing.soon()

    /** Write pending changes now. */
    fun flush() = writing.now()

    private fun id(item: SyncItem) = "${item.profileId}|${item.kind}|${item.key}"

    companion object {
        // Per-process id handed to the Kids retention clock.
        private val RETENTION_PROCESS = randomUuid()

        const val LOCAL = "local"
        const val ACCOUNT = ""

        fun now(): Long = nowMillis()
    }

    /** A row as written to the file, with whether it still waits for the push. */
    @Serializable
    private data class Kept(val item: SyncItem, val dirty: Boolean = false)
}
