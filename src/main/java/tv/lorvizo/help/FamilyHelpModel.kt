package tv.lorvizo.help

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

/**
 * Family help: someone the account trusts helps from afar. This screen shows a code (behind the
 * parental PIN when there is something to protect); the one who enters it is asked about, and once
 * let in they become a helper. A helper visits for a while when let in, the screen keeps syncing while
 * they do, and every change of theirs can be undone one by one or a visit at a time.
 *
 * [matters] says whether there is something to protect (a kids profile, a locked group): then a code
 * needs the PIN. [refresh] brings the account's rows in again after a change on the service's side.
 */
class FamilyHelpModel(
    private val routes: HelpRoutes,
    private val now: () -> Long,
    private val memory: HelpMemory,
    private val words: () -> HelpWords,
    private val format: HelpFormat,
    private val matters: () -> Boolean,
    private val refresh: suspend () -> Unit,
) {
    private val codeState = mutableStateOf<CodeView>(CodeView.None)
    private val helpersState = mutableStateOf<List<Helper>>(emptyList())
    private val askingState = mutableStateOf<HelpAsk?>(null)
    private val visitsState = mutableStateOf<List<HelpVisit>>(emptyList())

    val code: State<CodeView> get() = codeState
    val helpers: State<List<Helper>> get() = helpersState
    /** Someone who entered the code and waits for [answer]. */
    val asking: State<HelpAsk?> get() = askingState
    /** The visits so far, newest first, with their changes. */
    val visits: State<List<HelpVisit>> get() = visitsState

    /** Asks the service for a code, sending the parental [pin]. */
    suspend fun makeCode(pin: String) {
        val w = words()
        if (pin.isBlank() && matters()) {
            codeState.value = CodeView.Problem(wrongPin = true, message = w.wrongPin)
            return
        }
        val body = buildJsonObject { if (pin.isNotBlank()) put("pin", pin) }
        val reply = try {
            routes.helpCall("POST", "/family-help/code", body)
        } catch (_: IOException) {
            codeState.value = CodeView.Problem(wrongPin = false, message = w.offline)
            return
        }
        codeState.value = when {
            reply.ok -> {
                val made = json.decodeFromJsonElement<WireCode>(reply.body ?: JsonObject(emptyMap()))
                memory.code = made.code
                memory.codeExpiresAt = made.expiresAt
                memory.codeUri = made.uri
                memory.codeUriComplete = made.uriComplete
                shown(made.code, made.expiresAt, made.uri, made.uriComplete)
            }
            reply.status == 403 -> CodeView.Problem(wrongPin = true, message = w.wrongPin)
            reply.status == 429 -> CodeView.Problem(wrongPin = false, message = w.tooManyTries)
            else -> CodeView.Problem(wrongPin = false, message = w.failed)
        }
    }

    /** Takes the code back; a code the service still holds stays shown when that fails. */
    suspend fun cancelCode() {
        if (codeState.value is CodeView.Shown) {
            val reply = runCatching { routes.helpCall("DELETE", "/family-help/code") }.getOrNull()
            if (reply == null || !(reply.ok || reply.status == 404)) return
            forgetCode()
        }
        codeState.value = CodeView.None
    }

    /** Answers the one who entered the code: [yes] makes them a helper. The code is used up either way. */
    suspend fun answer(yes: Boolean): HelpOutcome {
        val ask = askingState.value ?: return HelpOutcome(false, words().failed)
        val outcome = step("POST", "/family-help/answer", buildJsonObject { put("id", ask.id); put("yes", yes) })
        if (outcome.ok) {
            askingState.value = null
            forgetCode()
            codeState.value = CodeView.None
        }
        load()
        return outcome
    }

    /** Lets [helper] in for a visit. */
    suspend fun letIn(helper: Helper): HelpOutcome =
        step("POST", "/family-help/helpers/${enc(helper.id)}/visit").also { load() }

    /** Ends [helper]'s visit now, and brings in what they changed. */
    suspend fun stopNow(helper: Helper): HelpOutcome =
        step("DELETE", "/family-help/helpers/${enc(helper.id)}/visit").also { if (it.ok) refresh(); load() }

    /** [helper] may help no more. */
    suspend fun remove(helper: Helper): HelpOutcome =
        step("DELETE", "/family-help/helpers/${enc(helper.id)}").also { load() }

    /** Puts back what one change (a [ChangeLine.change]) replaced. */
    suspend fun undo(change: String): HelpOutcome =
        step("POST", "/family-help/changes/${enc(change)}/undo").also { if (it.ok) refresh(); load() }

    /** Puts back everything [visit] changed; nothing to do without a visit. */
    suspend fun undoVisit(visit: HelpVisit?): HelpOutcome {
        visit ?: return HelpOutcome(false)
        return step("POST", "/family-help/visits/${enc(visit.id)}/undo").also { if (it.ok) refresh(); load() }
    }

    /**
     * Keeps the family-help lists current while the program runs: reloads them when the account's
     * [familyHelp] summary moves on, polls while a code is shown (so the one who enters it is asked
     * soon), brings back a code shown before a restart and drops a code once it has expired.
     */
    suspend fun watch(familyHelp: () -> HelpSummary?, signedIn: () -> Boolean) {
        var seen: Long? = null
        while (true) {
            val summary = if (signedIn()) familyHelp() else null
            if (summary == null) {
                seen = null
            } else {
                restoreCode()
                if (summary.revision != seen || codeState.value is CodeView.Shown) {
                    if (load()) seen = summary.revision
                }
            }
            delay(if (codeState.value is CodeView.Shown) CODE_POLL_MS else POLL_MS)
        }
    }

    /** Whether a helper is visiting now, by the account's summary or by what this screen last heard. */
    fun visiting(familyHelp: HelpSummary?): Boolean {
        val at = now()
        if (familyHelp == null) return false
        return (familyHelp.visitUntil ?: 0L) > at || helpersState.value.any { (it.visit?.until ?: 0L) > at }
    }

    /** Forgets everything shown (on signing out). */
    fun clear() {
        codeState.value = CodeView.None
        helpersState.value = emptyList()
        askingState.value = null
        visitsState.value = emptyList()
    }

    private fun restoreCode() {
        val current = codeState.value
        if (current is CodeView.Shown && current.expiresAt <= now()) {
            forgetCode()
            codeState.value = CodeView.None
        }
        if (codeState.value !is CodeView.None) return
        val kept = memory.code ?: return
        if (memory.codeExpiresAt > now()) {
            codeState.value = shown(kept, memory.codeExpiresAt, memory.codeUri, memory.codeUriComplete)
        } else {
            forgetCode()
        }
    }

    /** Reads the lists from the service; false when it couldn't. */
    private suspend fun load(): Boolean {
        val reply = runCatching { routes.helpCall("GET", "/family-help") }.getOrNull()
        if (reply == null || !reply.ok || reply.body == null) return false
        val wire = runCatching { json.decodeFromJsonElement<WireState>(reply.body) }.getOrNull() ?: return false
        helpersState.value = wire.helpers.map { Helper(it.id, it.name, it.visit?.let(::visitOf)) }
        askingState.value = wire.asking?.let { HelpAsk(it.id, it.name) }
        visitsState.value = wire.visits.map(::visitOf)
        // Someone entered the code: the service has used it up.
        if (wire.asking != null && codeState.value is CodeView.Shown) {
            forgetCode()
            codeState.value = CodeView.None
        }
        return true
    }

    private suspend fun step(method: String, path: String, body: JsonObject? = null): HelpOutcome {
        val reply = try {
            routes.helpCall(method, path, body)
        } catch (_: IOException) {
            return HelpOutcome(false, words().offline)
        }
        return if (reply.ok) HelpOutcome(true) else HelpOutcome(false, words().failed)
    }

    private fun visitOf(v: WireVisit): HelpVisit {
        val w = words()
        val today = format.dayOf(now())
        return HelpVisit(v.id, v.helper, v.from, v.until, v.changes.map { c ->
            val text = when (c.action) {
                "added" -> w.added(c.name)
                "removed" -> w.removed(c.name)
                else -> w.changed(c.name)
            }
            val time = if (format.dayOf(c.at) == today) format.time(c.at) else format.shortDate(c.at)
            ChangeLine(c.id, text, time, c.undone)
        })
    }

    private fun shown(code: String, expiresAt: Long, uri: String?, uriComplete: String?) =
        CodeView.Shown(code, expiresAt, words().codeUntil(format.time(expiresAt)), uri, uriComplete)

    private fun forgetCode() {
        memory.code = null
        memory.codeExpiresAt = 0
        memory.codeUri = null
        memory.codeUriComplete = null
    }

    private fun enc(id: String) = URLEncoder.encode(id, Charsets.UTF_8)

    @Serializable
    private class WireCode(val code: String, val expiresAt: Long, val uri: String? = null, val uriComplete: String? = null)

    @Serializable
    private class WireChange(val id: String, val action: String, val name: String, val at: Long, val undone: Boolean = false)

    @Serializable
    private class WireVisit(
        val id: String,
        val helper: String,
        val from: Long,
        val until: Long,
        val changes: List<WireChange> = emptyList(),
    )

    @Serializable
    private class WireHelper(val id: String, val name: String, val visit: WireVisit? = null)

    @Serializable
    private class WireAsk(val id: String, val name: String)

    @Serializable
    private class WireState(
        val helpers: List<WireHelper> = emptyList(),
        val asking: WireAsk? = null,
        val visits: List<WireVisit> = emptyList(),
    )

    private companion object {
        const val POLL_MS = 5_000L
        const val CODE_POLL_MS = 2_000L
        val json = Json { ignoreUnknownKeys = true }
    }
}
