package tv.lorvizo.settings

import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.account.SyncItem

/**
 * Which settings belong to each profile. Most do; the guide's keeping and updating and the adult
 * hub are the account's. The kids settings make sense only with a profile. Settings that were
 * the account's before profiles had their own keep a copy without a profile, copied into every
 * profile once ([copyIn]).
 */
object ProfileSettings {
    private val accountWide = setOf("guideKeepDays", "guideUpdateHours", "adultHub", "adultHubName", "adultHubShut")
    private val kids = setOf("kidsWorld", "kidsPalette", "kidsTiles")
    /** Per profile from the start: no copy without a profile ever existed. */
    private val profileOnly = kids + setOf("controlsNoteSeen", "homeFirstSeenAt", "homePickDismissed")

    fun ofProfile(name: String): Boolean = name !in accountWide

    fun requiresProfile(name: String): Boolean = name in kids

    fun hasLegacyCopy(name: String): Boolean = ofProfile(name) && name !in profileOnly

    /**
     * The rows that copy each setting kept without a profile into every profile of [profileIds]
     * lacking its own, and the mark that this was done; nothing once the mark exists.
     */
    fun copyIn(items: Collection<SyncItem>, profileIds: List<String>, now: Long): List<SyncItem> {
        if (items.any { it.profileId == "" && it.kind == "migrated" && it.key == "settings" && !it.deleted }) return emptyList()
        val legacy = items.filter { it.profileId == "" && it.kind == "setting" && !it.deleted && hasLegacyCopy(it.key) }
        val own = items.filter { it.kind == "setting" }.map { it.profileId to it.key }.toSet()
        val copies = profileIds.flatMap { id ->
            legacy.filter { (id to it.key) !in own }.map { SyncItem(id, "setting", it.key, it.value, now) }
        }
        return copies + SyncItem("", "migrated", "settings", JsonPrimitive(true), now)
    }
}
