/*
 * Keeps per-lineup group and channel marks (name, sort position, hidden, locked) in one of two
 * layouts, chosen by `signedIn` on each call. Synced rows sit under profile "" with the mark kind
 * as row kind and key "fp/id". Local rows sit under profile "local", kind "mark", key
 * "fp/kind/id". Updaters read the current mark through the matching reader, apply the change and
 * write back through the same branch. The companion converts rows between the two layouts for
 * upload and for sign-out.
 */
package tv.lorvizo.screens.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.account.SyncItem
import tv.lorvizo.lineup.ChannelMark
import tv.lorvizo.lineup.GroupMark
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.platform.nowMillis

/**
 * `signedIn` is called on every operation, so flipping it switches the layout at once.
 * `channelInfo` supplies a channel's group and title for synced writes.
 */
class Marks(
    private val store: Store,
    private val signedIn: () -> Boolean = { false },
    private val channelInfo: (fp: String, id: String) -> Pair<String?, String?>? = { _, _ -> null },
) {
    // In the local branch, missing name or sortKey become null, and absent hidden or locked count
    // as false.
    fun groups(fp: String): Map<String, GroupMark> =
        if (signedIn()) synced(fp, GROUP)
            .mapValues { (_, m) -> GroupMark(m.name, m.position, m.hidden, m.locked) }
        else read(fp, GROUP) { v ->
            GroupMark(v.str("name"), v.int("sortKey"), v.bool("hidden") == true, v.bool("locked") == true)
        }

    fun channels(fp: String): Map<String, ChannelMark> =
        if (signedIn()) synced(fp, CHANNEL)
            .mapValues { (_, m) -> ChannelMark(m.name, m.position, m.hidden) }
        else read(fp, CHANNEL) { v ->
            ChannelMark(v.str("name"), v.int("sortKey"), v.bool("hidden") == true)
        }

    // An unknown id starts from a default `GroupMark`. Locally, a change that returns a default
    // mark writes null through `localValue`.
    fun group(fp: String, id: String, change: (GroupMark) -> GroupMark) {
        val next = change(groups(fp)[id] ?: GroupMark())
        if (signedIn()) store.put("", GROUP, "$fp/$id",
            LineupSync.groupValue(LineupSync.Marks(next.hidden, next.name, next.sortKey, next.locked)))
        else write(fp, GROUP, id, localValue(next))
    }

    fun channel(fp: String, id: String, change: (ChannelMark) -> ChannelMark) {
        val next = change(channels(fp)[id] ?: ChannelMark())
        if (signedIn()) {
            val row = store.get("", CHANNEL, "$fp/$id")?.obj
            // `channelInfo` wins. When it returns null, the stored row's group and title are
            // carried over so the rewrite keeps them.
            val (group, title) = channelInfo(fp, id)
                ?: (row?.str("group") to row?.str("title"))
            store.put("", CHANNEL, "$fp/$id",
                LineupSync.channelValue(LineupSync.Marks(next.hidden, next.name, next.sortKey), group, title))
        } else write(fp, CHANNEL, id, localValue(next))
    }

    // Each id's list index becomes its sortKey, and ids already at that index are not written. For
    // [a, b] with a at 0 and b at 5, only b is rewritten, to 1. Marks are re-read on each step.
    fun orderGroups(fp: String, ids: List<String>) {
        ids.forEachIndexed { i, id ->
            if (groups(fp)[id]?.sortKey != i) group(fp, id) { it.copy(sortKey = i) }
        }
    }

    fun orderChannels(fp: String, ids: List<String>) {
        ids.forEachIndexed { i, id ->
            if (channels(fp)[id]?.sortKey != i) channel(fp, id) { it.copy(sortKey = i) }
        }
    }

    // All hide and show changes go out in one `putAll` with a shared timestamp. Show entries are
    // built after hide entries, so an id in both lists gets both items.
    fun hideGroups(fp: String, hide: List<String>, show: List<String>) {
        val now = groups(fp)
        val at = nowMillis()
        store.putAll(buildList {
            for ((ids, hidden) in listOf(hide to true, show to false)) for (id in ids) {
                val next = (now[id] ?: GroupMark()).copy(hidden = hidden)
                if (signedIn()) {
                    val value = LineupSync.groupValue(LineupSync.Marks(next.hidden, next.name, next.sortKey, next.locked))
                    // A null value with no existing row has nothing to delete and is skipped.
                    // Otherwise null becomes a `JsonNull` item flagged deleted.
                    if (value == null && store.get("", GROUP, "$fp/$id") == null) continue
                    add(SyncItem("", GROUP, "$fp/$id",
                        value ?: JsonNull, at, deleted = value == null))
                } else {
                    val value = localValue(next)
                    if (value == null && store.get("local", KIND, "$fp/$GROUP/$id") == null) continue
                    add(SyncItem("local", KIND, "$fp/$GROUP/$id",
                        value ?: JsonNull, at, deleted = value == null))
                }
            }
        })
    }

    // Unlocks groups across every fp, not one lineup.
    fun unlockAll() {
        if (signedIn()) {
            store.of("", GROUP)
                .filter { it.obj?.bool("locked") == true }
                .forEach { row ->
                    store.put("", GROUP, row.key,
                        LineupSync.groupValue(LineupSync.marksOf(row.obj).copy(locked = false)))
                }
        } else {
            store.of("local", KIND)
                .filter { it.obj?.bool("locked") == true }
                .forEach { row ->
                    val p = row.key.split('/', limit = 3)
                    group(p[0], p[2]) { it.copy(locked = false) }
                }
        }
    }

    // Converts old "fp/live/group[/channel...]" hide entries into marks and drops them.
    fun takeOverPhaseTwoHides() {
        for (h in store.of("local", "hide")) {
            // "x/live/g" marks group g of lineup x hidden. "x/live/g/a/b" marks channel "a/b"
            // hidden, since everything after the third segment is the id.
            val p = h.key.split('/')
            if (p.size >= 3 && p[1] == "live") {
                if (p.size == 3) group(p[0], p[2]) { it.copy(hidden = true) }
                else channel(p[0], p.drop(3).joinToString("/")) { it.copy(hidden = true) }
            }
            // Every hide row is cleared, including keys that matched neither shape.
            store.put("local", "hide", h.key, null)
        }
    }

    private fun <T> read(fp: String, kind: String, make: (JsonObject) -> T): Map<String, T> {
        val prefix = "$fp/$kind/"
        // Rows whose value is not a JSON object are dropped. The map key is whatever follows
        // "fp/kind/".
        return store.of("local", KIND)
            .filter { it.key.startsWith(prefix) }
            .mapNotNull { row -> row.obj?.let { row.key.removePrefix(prefix) to make(it) } }
            .toMap()
    }

    private fun synced(fp: String, kind: String): Map<String, LineupSync.Marks> {
        val prefix = "$fp/"
        return store.of("", kind)
            .filter { it.key.startsWith(prefix) }
            .associate { it.key.removePrefix(prefix) to LineupSync.marksOf(it.obj) }
    }

    private fun write(fp: String, kind: String, id: String, value: JsonObject?) =
        store.put("local", KIND, "$fp/$kind/$id", value)

    companion object {
        const val KIND = "mark"
        const val GROUP = "group"
        const val CHANNEL = "channel"

        // A default mark maps to null so that writing it removes the row. Only set fields are
        // stored, so `GroupMark(hidden = true)` becomes `{"hidden":true}`.
        private fun localValue(m: GroupMark): JsonObject? =
            if (m == GroupMark()) null else buildJsonObject {
                m.name?.let { put("name", it) }
                m.sortKey?.let { put("sortKey", it) }
                if (m.hidden) put("hidden", true)
                if (m.locked) put("locked", true)
            }

        private fun localValue(m: ChannelMark): JsonObject? =
            if (m == ChannelMark()) null else buildJsonObject {
                m.name?.let { put("name", it) }
                m.sortKey?.let { put("sortKey", it) }
                if (m.hidden) put("hidden", true)
            }

        // Local marks to push to the synced profile, skipping ones it already holds.
        fun goingUp(items: Collection<SyncItem>): List<SyncItem> {
            // Live synced rows, keyed "kind|key", used to skip local marks the synced profile
            // already has.
            val held = items.filter { it.profileId == "" && !it.deleted }
                .map { "${it.kind}|${it.key}" }.toSet()
            return items.filter { it.profileId == "local" && it.kind == KIND && !it.deleted }
                .mapNotNull { row ->
                    val p = row.key.split('/', limit = 3)
                    // Keys not shaped like "fp/kind/id" are ignored.
                    if (p.size != 3) return@mapNotNull null
                    val (fp, mKind, id) = p
                    val obj = row.obj ?: return@mapNotNull null
                    val merged = LineupSync.Marks(
                        hidden = obj.bool("hidden") == true, name = obj.str("name"),
                        position = obj.int("sortKey"), locked = obj.bool("locked") == true,
                    )
                    val (kind, value) = when (mKind) {
                        GROUP -> GROUP to LineupSync.groupValue(merged)
                        // Channels upload without locked, group or title. Kinds other than group
                        // or channel are dropped.
                        CHANNEL -> CHANNEL to LineupSync.channelValue(merged.copy(locked = false), null, null)
                        else -> return@mapNotNull null
                    }
                    // The upload keeps the local row's `updatedAt`. Rows with a null converted
                    // value are skipped.
                    if ("$kind|$fp/$id" in held || value == null) null
                    else SyncItem("", kind, "$fp/$id", value, row.updatedAt)
                }
        }

        // Synced group and channel marks copied into the local profile.
        fun keptOnSignOut(items: Collection<SyncItem>): List<SyncItem> {
            return items.filter { it.profileId == "" && (it.kind == GROUP || it.kind == CHANNEL) && !it.deleted }
                .mapNotNull { row ->
                    val cut = row.key.indexOf('/'); if (cut <= 0) return@mapNotNull null
                    val m = LineupSync.marksOf(row.obj)
                    val value = (when (row.kind) {
                        GROUP -> localValue(GroupMark(m.name, m.position, m.hidden, m.locked))
                        else -> localValue(ChannelMark(m.name, m.position, m.hidden))
                    }) ?: return@mapNotNull null
                    // "x/g1" of kind group becomes "x/group/g1". Marks that convert to a default
                    // value were already dropped by `localValue`.
                    SyncItem("local", KIND, "${row.key.substring(0, cut)}/${row.kind}/${row.key.substring(cut + 1)}",
                        value, row.updatedAt)
                }
        }
    }
}
