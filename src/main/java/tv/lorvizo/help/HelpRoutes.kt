package tv.lorvizo.help

import kotlinx.serialization.json.JsonElement

/**
 * The account-service calls family help rides on. AccountApi implements it with its own signed-in
 * HTTP client; the family-help requests themselves are built here (see [FamilyHelpModel]).
 *
 * The routes, all JSON, all for the signed-in account (times are epoch milliseconds):
 * - `GET /family-help` → `{"helpers": [Helper], "asking": {"id", "name"} | null,
 *   "visits": [Visit]}` with Helper `{"id", "name", "visit": Visit | null}` (the helper's latest
 *   visit) and Visit `{"id", "helper", "from", "until", "changes": [Change]}` (newest first), Change
 *   `{"id", "action": "added" | "changed" | "removed", "name", "at", "undone"}`.
 * - `POST /family-help/code` `{"pin"}` → `{"code", "expiresAt", "uri", "uriComplete"}`; 403 when the
 *   parental PIN is wrong or missing, 429 after too many tries.
 * - `DELETE /family-help/code` → 204 (the account has at most one code).
 * - `POST /family-help/answer` `{"id", "yes"}` → 204: answers someone who entered the code; 404
 *   when that ask is gone.
 * - `POST /family-help/helpers/{id}/visit` → Visit: lets the helper in for a while;
 *   `DELETE /family-help/helpers/{id}/visit` → 204 ends the visit now;
 *   `DELETE /family-help/helpers/{id}` → 204 removes the helper.
 * - `POST /family-help/changes/{id}/undo`, `POST /family-help/visits/{id}/undo` → 204: put back what
 *   one change, or every change of one visit, replaced.
 * The account's `me` answer carries [HelpSummary] as `familyHelp` (null when the service offers the
 * account no family help).
 */
interface HelpRoutes {
    /**
     * One signed-in JSON call: [method] on [path] under the service base, [body] sent as JSON when not
     * null. Answers every HTTP status as a [HelpReply] (it does not throw for a refusal); throws an
     * IOException when the service can't be reached.
     */
    suspend fun helpCall(method: String, path: String, body: JsonElement? = null): HelpReply
}

/** A family-help answer: the HTTP [status] and its JSON [body] (null when empty). */
data class HelpReply(val status: Int, val body: JsonElement?) {
    val ok: Boolean get() = status in 200..299
}
