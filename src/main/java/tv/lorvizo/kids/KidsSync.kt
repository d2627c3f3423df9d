package tv.lorvizo.kids

import java.time.LocalDate

/**
 * Which synced rows belong to the kids' side. The rules ("kidrules") and the kids' state now
 * ("kidnow": the pause switch, the time used) are the account's: a screen reads them and never
 * pushes them. Rows of the kids' state that name a day ("used:2024-05-01") are kept only through
 * that day (UTC), so a kid's use is not kept on the screen.
 */
object KidsSync {
    private val private = setOf("kidrules", "kidnow")

    fun isPrivate(kind: String, key: String): Boolean = kind in private

    /** Whether the row of [kind] and [key] is past its day at [now] (epoch ms). */
    fun expired(kind: String, key: String, now: Long): Boolean {
        if (kind != "kidnow") return false
        val day = runCatching { LocalDate.parse(key.substringAfterLast(':')) }.getOrNull() ?: return false
        return day.toEpochDay() < Math.floorDiv(now, 86_400_000L)
    }
}
