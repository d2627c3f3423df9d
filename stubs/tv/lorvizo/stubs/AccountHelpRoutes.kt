// Stands in for the family-help part of the account service (the routes tv.lorvizo.help.HelpRoutes
// lists), for the account service stand-in to hand its /family-help requests to. Not the program's code.
package tv.lorvizo.stubs

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Family help for the accounts of a stand-in: codes behind the parental PIN ([parentalPin], null when
 * the account has none), asks, helpers, visits, and the rows a visiting helper changes (through
 * [readRow] and [writeRow], null for a missing or removed row) with undo.
 *
 * The screen's side is `/family-help…` as HelpRoutes documents it. The helper's side, from their own
 * account: `POST /family-help/join` `{"code"}` asks to help the account that shows the code, and while
 * let in `PUT /family-help/visiting/rows` `{"kind", "key", "name", "value"}` changes one of its rows.
 */
class AccountHelpRoutes(
    private val parentalPin: (account: String) -> String?,
    private val readRow: (account: String, kind: String, key: String) -> JsonElement?,
    private val writeRow: (account: String, kind: String, key: String, value: JsonElement?) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private class Code(val code: String, val expiresAt: Long)
    private class Ask(val id: String, val account: String, val name: String)
    private class Helper(val id: String, val account: String, val name: String)
    private class Change(
        val id: String, val action: String, val name: String, val at: Long,
        val kind: String, val key: String, val before: JsonElement?, var undone: Boolean = false,
    )
    private class Visit(val id: String, val helper: Helper, val from: Long, var until: Long) {
        val changes = mutableListOf<Change>()
    }
    private class Family {
        var code: Code? = null
        var wrongTries = 0
        var asking: Ask? = null
        val helpers = mutableListOf<Helper>()
        val visits = mutableListOf<Visit>()
        var revision = 0L
    }

    private val families = mutableMapOf<String, Family>()

    private fun family(account: String) = families.getOrPut(account) { Family() }

    /** The `familyHelp` summary of [account]'s `me` answer. */
    @Synchronized
    fun summary(account: String): JsonObject {
        val f = family(account)
        return buildJsonObject {
            put("revision", f.revision)
            f.visits.filter { it.until > now() }.maxOfOrNull { it.until }?.let { put("visitUntil", it) }
            put("asking", f.asking != null)
        }
    }

    /**
     * Answers [call] when it is a family-help route, for the signed-in [account] (named [name]);
     * false when the path is not one of them.
     */
    @Synchronized
    fun handle(call: StubCall, account: String, name: String): Boolean {
        val parts = call.path.trim('/').split('/')
        if (parts.firstOrNull() != "family-help") return false
        val f = family(account)
        val body = call.body.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
        fun str(key: String) = body?.get(key)?.jsonPrimitive?.contentOrNull
        fun done() { f.revision++; call.send(204, "") }
        val rest = parts.drop(1)
        when {
            rest.isEmpty() && call.method == "GET" -> call.send(200, state(f).toString())
            rest == listOf("code") && call.method == "POST" -> makeCode(call, account, f, str("pin"))
            rest == listOf("code") && call.method == "DELETE" -> { f.code = null; done() }
            rest == listOf("answer") && call.method == "POST" -> {
                val ask = f.asking?.takeIf { it.id == str("id") } ?: return call.send(404, "{}").let { true }
                f.asking = null
                if (body?.get("yes")?.jsonPrimitive?.booleanOrNull == true && f.helpers.none { it.account == ask.account }) {
                    f.helpers += Helper(UUID.randomUUID().toString(), ask.account, ask.name)
                }
                done()
            }
            rest.size >= 2 && rest[0] == "helpers" -> {
                val helper = f.helpers.firstOrNull { it.id == rest[1] } ?: return call.send(404, "{}").let { true }
                val on = f.visits.firstOrNull { it.helper === helper && it.until > now() }
                when {
                    rest.size == 3 && rest[2] == "visit" && call.method == "POST" -> {
                        val visit = on ?: Visit(UUID.randomUUID().toString(), helper, now(), now() + VISIT_MS)
                            .also { f.visits.add(0, it) }
                        f.revision++
                        call.send(200, visitJson(visit).toString())
                    }
                    rest.size == 3 && rest[2] == "visit" && call.method == "DELETE" -> { on?.until = now(); done() }
                    rest.size == 2 && call.method == "DELETE" -> { on?.until = now(); f.helpers.remove(helper); done() }
                }
            }
            rest.size == 3 && rest[0] == "changes" && rest[2] == "undo" && call.method == "POST" -> {
                val change = f.visits.flatMap { it.changes }.firstOrNull { it.id == rest[1] }
                    ?: return call.send(404, "{}").let { true }
                undo(account, change)
                done()
            }
            rest.size == 3 && rest[0] == "visits" && rest[2] == "undo" && call.method == "POST" -> {
                val visit = f.visits.firstOrNull { it.id == rest[1] } ?: return call.send(404, "{}").let { true }
                // Newest first, so each row ends as it was before the visit.
                visit.changes.forEach { undo(account, it) }
                done()
            }
            rest == listOf("join") && call.method == "POST" -> {
                val (owner, fam) = families.entries.firstOrNull { (_, o) ->
                    o.code?.let { it.code == str("code") && it.expiresAt > now() } == true
                }?.toPair() ?: return call.send(404, "{}").let { true }
                if (owner == account) return call.send(403, "{}").let { true }
                fam.code = null
                fam.asking = Ask(UUID.randomUUID().toString(), account, name)
                fam.revision++
                call.send(204, "")
            }
            rest == listOf("visiting", "rows") && call.method == "PUT" -> visitingRow(call, account, body)
        }
        return true
    }

    private fun makeCode(call: StubCall, account: String, f: Family, pin: String?) {
        if (f.wrongTries >= MAX_TRIES) return call.send(429, "{}")
        val wanted = parentalPin(account)
        if (wanted != null && pin != wanted) {
            f.wrongTries++
            return call.send(403, """{"error":"wrong_pin"}""")
        }
        f.wrongTries = 0
        // Six digits, not used by another account's live code.
        var code: String
        do code = (100000..999999).random().toString()
        while (families.values.any { it.code?.code == code })
        val made = Code(code, now() + CODE_MS)
        f.code = made
        f.revision++
        call.send(200, buildJsonObject {
            put("code", made.code)
            put("expiresAt", made.expiresAt)
            put("uri", "http://127.0.0.1/help")
            put("uriComplete", "http://127.0.0.1/help?code=${made.code}")
        }.toString())
    }

    private fun visitingRow(call: StubCall, helperAccount: String, body: JsonObject?) {
        val (owner, visit) = families.entries.firstNotNullOfOrNull { (owner, f) ->
            f.visits.firstOrNull { it.helper.account == helperAccount && it.until > now() }?.let { owner to it }
        } ?: return call.send(403, """{"error":"not_visiting"}""")
        val kind = body?.get("kind")?.jsonPrimitive?.contentOrNull ?: return call.send(400, "{}")
        val key = body["key"]?.jsonPrimitive?.contentOrNull ?: return call.send(400, "{}")
        val value = body["value"]?.takeIf { it !is JsonNull }
        val before = readRow(owner, kind, key)
        val action = when {
            before == null -> "added"
            value == null -> "removed"
            else -> "changed"
        }
        val name = body["name"]?.jsonPrimitive?.contentOrNull ?: key
        writeRow(owner, kind, key, value)
        visit.changes.add(0, Change(UUID.randomUUID().toString(), action, name, now(), kind, key, before))
        family(owner).revision++
        call.send(204, "")
    }

    private fun undo(account: String, change: Change) {
        if (change.undone) return
        writeRow(account, change.kind, change.key, change.before)
        change.undone = true
    }

    private fun state(f: Family) = buildJsonObject {
        put("helpers", buildJsonArray {
            f.helpers.forEach { h ->
                add(buildJsonObject {
                    put("id", h.id)
                    put("name", h.name)
                    put("visit", f.visits.firstOrNull { it.helper === h }?.let(::visitJson) ?: JsonNull)
                })
            }
        })
        put("asking", f.asking?.let { buildJsonObject { put("id", it.id); put("name", it.name) } } ?: JsonNull)
        put("visits", buildJsonArray { f.visits.forEach { add(visitJson(it)) } })
    }

    private fun visitJson(v: Visit) = buildJsonObject {
        put("id", v.id)
        put("helper", v.helper.name)
        put("from", v.from)
        put("until", v.until)
        put("changes", buildJsonArray {
            v.changes.forEach { c ->
                add(buildJsonObject {
                    put("id", c.id); put("action", c.action); put("name", c.name)
                    put("at", c.at); put("undone", c.undone)
                })
            }
        })
    }

    private companion object {
        const val CODE_MS = 10 * 60_000L
        const val VISIT_MS = 60 * 60_000L
        const val MAX_TRIES = 5
    }
}
