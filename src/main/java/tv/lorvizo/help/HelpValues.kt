package tv.lorvizo.help

import kotlinx.serialization.Serializable

/**
 * The family-help part of the account's `me` answer: [revision] moves on with every family-help
 * change, [visitUntil] is the end of a visit going on (null when none), [asking] says someone
 * entered the code and waits for an answer.
 */
@Serializable
data class HelpSummary(
    val revision: Long = 0,
    val visitUntil: Long? = null,
    val asking: Boolean = false,
)

/** How a family-help step went; [message] says why when it didn't. */
data class HelpOutcome(val ok: Boolean, val message: String? = null)

/** Someone who may help this account; [visit] is their latest visit, going on while `until` is ahead. */
data class Helper(val id: String, val name: String, val visit: HelpVisit?)

/** One visit of [helper] (a name), from [from] to [until], and what they changed, newest first. */
data class HelpVisit(
    val id: String,
    val helper: String,
    val from: Long,
    val until: Long,
    val changes: List<ChangeLine>,
)

/** One change a helper made, as shown: [text] says what, [time] when; [change] is its id, for undo. */
data class ChangeLine(val change: String, val text: String, val time: String, val undone: Boolean)

/** Someone who entered the code and waits to be let in as a helper. */
data class HelpAsk(val id: String, val name: String)

/** What the code part of the sheet shows. */
sealed interface CodeView {
    /** No code. */
    data object None : CodeView

    /** A code to give the helper: they open [uri] and type [code], or open [uriComplete] (the QR). */
    data class Shown(
        val code: String,
        val expiresAt: Long,
        val until: String,
        val uri: String?,
        val uriComplete: String?,
    ) : CodeView

    /** No code could be made; [wrongPin] when the parental PIN was refused. */
    data class Problem(val wrongPin: Boolean, val message: String) : CodeView
}
