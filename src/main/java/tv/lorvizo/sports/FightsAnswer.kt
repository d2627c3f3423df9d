package tv.lorvizo.sports

import kotlinx.serialization.Serializable

/** The account server's fight cards. */
@Serializable
data class FightsAnswer(val cards: List<FightCard> = emptyList())

/** One event of a fighting organisation: its bouts in running order and its broadcast segments. */
@Serializable
data class FightCard(
    val org: String,
    val logo: String? = null,
    val name: String? = null,
    val start: Long,
    val venue: String? = null,
    val city: String? = null,
    /** "scheduled", "live" or "final". */
    val status: String = "scheduled",
    /** Main event first. */
    val fights: List<FightBout> = emptyList(),
    val segments: List<FightSegment> = emptyList(),
) {
    /** The card has finished: the server says so, or every bout has a winner. */
    val isOver: Boolean get() = status == "final" || (fights.isNotEmpty() && fights.all { it.winner != null })
}

/** One bout. [winner] is 1 for [a], 2 for [b], null while undecided (or a draw). */
@Serializable
data class FightBout(
    val a: Fighter,
    val b: Fighter,
    val weight: String? = null,
    val rounds: Int? = null,
    /** The segment type it belongs to ("main", "prelims", "early"). */
    val segment: String = "main",
    val winner: Int? = null,
    /** How it ended ("KO R2", "Decision"). */
    val method: String? = null,
)

@Serializable
data class Fighter(
    val name: String,
    val country: String? = null,
    /** "23-4-0". */
    val record: String? = null,
) {
    /** Flag logo path of the fighter's country. */
    val flagLogo: String? get() = country?.let(Countries::flag)
}

/** A broadcast part of a card ("main", "prelims"), with its own start and broadcasters. */
@Serializable
data class FightSegment(
    val type: String,
    val label: String? = null,
    val start: Long? = null,
    val broadcasters: List<String> = emptyList(),
)
