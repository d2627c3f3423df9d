package tv.lorvizo.screens.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.account.SyncItem
import tv.lorvizo.kids.KidsRules
import tv.lorvizo.kids.KidsSync
import tv.lorvizo.screens.compat.hex
import tv.lorvizo.screens.compat.sha256Of

/**
 * The kid-mode configuration as the account holds it: the synced rows a kid
 * profile may read — its rules, the pause switch, and the kid-facing settings
 * (World/palette/tiles).
 */
data class KidsConfiguration(
    val rows: List<SyncItem>,
    val complete: Boolean,
) {
    /** The value of the live setting row [key] for [profile] if it is a primitive, or null. */
    fun setting(profile: String, key: String): JsonPrimitive? = rows.firstOrNull {
        // Deleted rows are skipped, so a deleted setting reads as absent. The first live match
        // wins if a profile holds duplicates.
        it.profileId == profile && it.kind == "setting" && it.key == key && !it.deleted
    }?.value as? JsonPrimitive

    /** Whether the World switcher is on for [profile]. */
    fun world(profile: String): Boolean = setting(profile, "kidsWorld")?.content == "true"

    /** The parent's retheme for [profile], or null for the kid branding. */
    fun palette(profile: String): String? = setting(profile, "kidsPalette")?.content

    /**
     * Whether [profile] may ever be asked a clock question: a pause row that is
     * not switched off, or rules that are on and limit some day.
     *
     * A malformed rules row counts as constrained, the fail-safe side.
     */
    fun timeConstrained(profile: String): Boolean = rows.any { row ->
        if (row.profileId != profile || row.deleted) return@any false
        // A rules row that fails to decode ends the scan at once with true, so a broken row can
        // never unlock a profile.
        when {
            row.kind == "kidrules" && row.key == "rules" -> {
                val cfg = runCatching {
                    // Unknown keys are ignored so that extra fields in a valid rules row do not
                    // make it count as malformed.
                    Json { ignoreUnknownKeys = true }
                        .decodeFromString<KidsRules.Config>(row.value.toString())
                }.getOrNull() ?: return@any true
                // Rules that are off never constrain. A day only limits when allow, wake or bed is
                // set.
                cfg.on && cfg.days.values.any { it.allow != null || it.wake != null || it.bed != null }
            }
            // A pause row that is missing `on`, or whose value is not an object, counts as paused.
            // Only an `on` of false releases it.
            row.kind == "kidnow" && row.key == "pause" ->
                (row.value as? JsonObject)?.get("on") != JsonPrimitive(false)
            else -> false
        }
    }

    companion object {
        /** The rows a kid session can read — and so the only ones that may bust its cache. */
        fun relevant(item: SyncItem): Boolean = when {
            // Every kidrules key counts, not only "rules".
            item.kind == "kidrules" -> true
            item.kind == "kidnow" && item.key == "pause" -> true
            item.kind == "setting" && item.key in setOf("kidsWorld", "kidsPalette", "kidsTiles") -> true
            else -> false
        }

        /**
         * A stable fingerprint of the kid-visible surface: a SHA-256 over the
         * relevant rows, sorted so their order does not change it.
         */
        fun stamp(rows: Collection<SyncItem>): String {
            // The sort is stable, so rows sharing profile, kind and key keep their input order.
            // Including deleted and value means a tombstone or edit changes the stamp.
            val canonical = rows.filter { relevant(it) }
                .sortedWith(compareBy({ it.profileId }, { it.kind }, { it.key }))
                .joinToString("\n") { "${it.profileId}|${it.kind}|${it.key}|${it.deleted}|${it.value}" }
            return sha256Of(canonical.encodeToByteArray()).hex()
        }

        // Delegates to the shared classification in KidsSync.
        fun privateItem(kind: String, key: String): Boolean = KidsSync.isPrivate(kind, key)
    }
}
