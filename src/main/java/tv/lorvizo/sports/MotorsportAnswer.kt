package tv.lorvizo.sports

import kotlinx.serialization.Serializable

/** The account server's motorsport answer: each series with its next weekend and last result. */
@Serializable
data class MotorsportAnswer(val series: List<MotorsportSeries> = emptyList()) {
    companion object {
        /** The short label of a session type: "FP1", "SQ", "Q", "Sprint", "Race". */
        fun shortLabel(type: String): String {
            val t = type.lowercase().replace('-', '_').replace(' ', '_')
            Regex("""(?:practice|fp)_?(\d)""").matchEntire(t)?.let { return "FP${it.groupValues[1]}" }
            return when (t) {
                "practice", "fp" -> "FP"
                "sprint_qualifying", "sprint_shootout", "sq" -> "SQ"
                "qualifying", "q" -> "Q"
                "sprint" -> "Sprint"
                "race", "grand_prix", "gp" -> "Race"
                else -> type.replaceFirstChar { it.uppercase() }
            }
        }
    }
}

/** One racing series' season: its next (or current) weekend, last round and standings. */
@Serializable
data class MotorsportSeries(
    val name: String,
    val logo: String? = null,
    val weekend: F1Weekend? = null,
    val last: Round? = null,
    val standings: List<F1Result> = emptyList(),
) {
    /** Nothing to show: no weekend ahead, no last round and no table. */
    val isEmpty: Boolean get() = weekend == null && last == null && standings.isEmpty()

    /** A finished round and its classification. */
    @Serializable
    data class Round(val name: String? = null, val results: List<F1Result> = emptyList())
}

/** A race weekend: where it is and its sessions. */
@Serializable
data class F1Weekend(
    val name: String? = null,
    val circuit: String? = null,
    val city: String? = null,
    val country: String? = null,
    val sessions: List<F1Session> = emptyList(),
)

/** One session of a weekend; [status] is "scheduled", "live" or "final". */
@Serializable
data class F1Session(
    val id: String,
    /** "practice1" … "qualifying", "sprint", "race"; see [MotorsportAnswer.shortLabel]. */
    val type: String,
    val label: String,
    val start: Long,
    val status: String = "scheduled",
    val broadcasters: List<String> = emptyList(),
)

/** One line of a classification or a standings table; [gap] is how far behind the leader. */
@Serializable
data class F1Result(
    val pos: Int,
    val name: String,
    val team: String? = null,
    val points: Double? = null,
    val gap: Double? = null,
    /** Team colour, "#RRGGBB". */
    val colour: String? = null,
)
