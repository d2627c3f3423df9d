package tv.lorvizo.kids

import kotlinx.serialization.Serializable

/** The rules a parent sets for a kids profile (the "kidrules" row "rules"). */
object KidsRules {
    /**
     * The rules, [on] or not, by day ("mon" … "sun"): minutes allowed ([Day.allow]) and the
     * hours between which watching is allowed ([Day.wake] to [Day.bed], "HH:mm"); null sets no limit.
     */
    @Serializable
    data class Config(val on: Boolean, val days: Map<String, Day> = emptyMap())

    @Serializable
    data class Day(val allow: Int? = null, val wake: String? = null, val bed: String? = null)
}
