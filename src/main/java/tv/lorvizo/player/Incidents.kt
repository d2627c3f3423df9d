package tv.lorvizo.player

/** Facts a support report carries about what happened. */
object Incidents {
    private val KINDS = listOf(
        "picture froze" to "freeze",
        "stalled" to "stall",
        "no picture" to "tune_failed",
        "nothing arrived" to "tune_failed",
        "restarts" to "restart",
        "taken over" to "taken_over",
    )
    private val PAIR = Regex("""([A-Za-z][\w-]*)=([^\s,;)]+)""")

    /**
     * The facts in a report's [summary]: the summary itself, the kind of incident it describes
     * when it names one, and every "name=value" the player's statistics put in it.
     */
    fun facts(summary: String): Map<String, String> = buildMap {
        put("summary", summary)
        KINDS.firstOrNull { summary.contains(it.first, ignoreCase = true) }?.let { put("incident", it.second) }
        for (m in PAIR.findAll(summary)) putIfAbsent(m.groupValues[1].lowercase(), m.groupValues[2])
    }
}
