package tv.lorvizo.lineup

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * What one profile may see.
 *
 * - [adult]: adult content may show at all (never on a kids profile).
 * - [canSeeAdultHub]: the adult hub is switched on; with [adult] this is [hubOn], and adult
 *   content then lives in the hub instead of the ordinary lineup and pages.
 * - [lockedOut]: locked groups are left out for this profile instead of opening with the PIN.
 * - [leaveNeedsPin]: leaving the profile asks for the PIN.
 * - [hidden]: per source fingerprint, what the profile hides: `live/<group>`,
 *   `live/<group>/<channel>` and `<section>/<category>`.
 * - [allowed]: per fingerprint, locked groups (`live/<group>`) a grown-up opened for this profile.
 */
data class ProfileLimits(
    val adult: Boolean = true,
    val lockedOut: Boolean = false,
    val leaveNeedsPin: Boolean = false,
    val canSeeAdultHub: Boolean = true,
    val hidden: Map<String, Set<String>> = emptyMap(),
    val allowed: Map<String, Set<String>> = emptyMap(),
) {
    val hubOn: Boolean get() = adult && canSeeAdultHub

    fun hidesGroup(fp: String, section: String, groupId: String): Boolean =
        "$section/$groupId" in hidden[fp].orEmpty()

    /** Hides a channel directly or through its group. */
    internal fun hidesChannel(fp: String, groupId: String, channelId: String): Boolean =
        hidesGroup(fp, LIVE, groupId) || "$LIVE/$groupId/$channelId" in hidden[fp].orEmpty()

    /** A movie or series category hidden under any VOD section. */
    fun hidesCategory(fp: String, categoryId: String): Boolean =
        hidden[fp].orEmpty().any { it.substringBefore('/') != LIVE && it.substringAfter('/') == categoryId }

    internal fun allowsGroup(fp: String, groupId: String): Boolean = "$LIVE/$groupId" in allowed[fp].orEmpty()

    /** Whether a title flagged [censored] shows on the ordinary pages. */
    fun shows(censored: Boolean): Boolean = !censored || (adult && !hubOn)

    companion object {
        const val LIVE = "live"

        /**
         * From the stored limits row, the keys of the profile's "hide" and "allow" rows
         * (`<fp>/<section>/<id>[/<channel>]`). Kids profiles get the strictest limits whatever
         * is stored; no row means nothing is limited.
         */
        fun of(limits: JsonObject?, hides: List<String>, kids: Boolean, allows: List<String>): ProfileLimits {
            fun flag(k: String, default: Boolean) = (limits?.get(k) as? JsonPrimitive)?.booleanOrNull ?: default
            return ProfileLimits(
                adult = !kids && flag("adult", true),
                lockedOut = kids || flag("lockedOut", false),
                leaveNeedsPin = kids || flag("leaveNeedsPin", false),
                hidden = byFingerprint(hides),
                allowed = byFingerprint(allows),
            )
        }

        /** The limits row to store: [old] with the three switches set. */
        fun value(adult: Boolean, lockedOut: Boolean, leaveNeedsPin: Boolean, old: JsonObject?): JsonObject =
            JsonObject(
                old.orEmpty() + mapOf(
                    "adult" to JsonPrimitive(adult),
                    "lockedOut" to JsonPrimitive(lockedOut),
                    "leaveNeedsPin" to JsonPrimitive(leaveNeedsPin),
                ),
            )

        private fun byFingerprint(keys: List<String>): Map<String, Set<String>> =
            keys.filter { '/' in it }
                .groupBy({ it.substringBefore('/') }, { it.substringAfter('/') })
                .mapValues { it.value.toSet() }
    }
}

/** Movie and series categories hidden for everyone. */
object Hidden {
    /** A category marked hidden, or locked where locks leave things out (kids, [lockedOut]). */
    fun category(kids: Boolean, mark: LineupSync.Marks, lockedOut: Boolean): Boolean =
        mark.hidden || (mark.locked && (kids || lockedOut))
}
