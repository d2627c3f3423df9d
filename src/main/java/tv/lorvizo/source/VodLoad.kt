package tv.lorvizo.source

/** Which movie and series categories load ahead of time, and in what order. */
object VodLoad {
    /** The categories not [skips]ped, the most watched first, the rest in source order. */
    fun order(categories: List<VodCategory>, watched: Map<String, Int>, skips: (VodCategory) -> Boolean): List<VodCategory> =
        categories.filterNot(skips).sortedByDescending { watched[it.id] ?: 0 }

    /** Adult and hidden categories wait until they are opened. */
    fun skips(adult: Boolean, hidden: Boolean): Boolean = adult || hidden
}
