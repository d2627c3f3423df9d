// Stands in for the account service (the program's AccountApi talks to it at the account address
// handed to AppState as apiBase): accounts, screens and their tokens, device sign-in approved on a
// small page of its own, e-mail sign-in whose code it prints to its output instead of mailing it,
// profiles, the parental PIN, playlists, synced rows with a cursor, the support calls and family help
// (AccountHelpRoutes). Not the program's code; it keeps everything in memory and in account.json in
// the folder it is given.
package tv.lorvizo.stubs

import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The account service stand-in on 127.0.0.1:[port] (0 = a free port), keeping its state in [dir].
 * [seed] lists accounts that start with the kids world (`[{"email", "kidsWorld"}]`); every account
 * starts without Plus (a billing stand-in answers unpaid), and any other e-mail address gets a plain
 * account when it first signs in. [mailCode] is where an
 * e-mail sign-in code goes instead of a mail (its output by default). [updates] answers the
 * desktop update channel.
 */
class AccountStub(
    port: Int,
    private val dir: File,
    seed: File? = File("stubs/data/account/accounts.json"),
    private val updates: AccountUpdateRoutes = AccountUpdateRoutes(File(dir, "updates")),
    private val mailCode: (email: String, code: String) -> Unit = { email, code ->
        println("account stand-in: the sign-in code for $email is $code")
    },
) {
    val server = StubServer(port, ::handle)
    val base: String get() = server.base

    private val file = File(dir, "account.json")
    private val lock = Any()
    private val state: State = runCatching { json.decodeFromString(State.serializer(), file.readText()) }.getOrNull() ?: State()
    private val seeded: Map<String, Seed> = seed?.takeIf { it.isFile }
        ?.let { json.decodeFromString<List<Seed>>(it.readText()) }?.associateBy { it.email.lowercase() }.orEmpty()

    /** Device sign-ins waiting for approval, by device code; e-mail codes by address. Not kept. */
    private val pairs = mutableMapOf<String, Pair>()
    private val codes = mutableMapOf<String, Code>()
    private val sports = AccountSportsRoutes()

    /**
     * Family help, for the account's rows of the whole account (profile ""). It checks the parental
     * PIN by equality, so it is handed the PIN the request carries when that PIN is right.
     */
    private var helpPin: String? = null
    /** The movie-database calls, from stubs/data/movies. */
    private val movies = MovieDataRoutes()

    private val help = AccountHelpRoutes(
        parentalPin = { helpPin },
        readRow = { id, kind, key -> account(id)?.rows?.get("|$kind|$key")?.takeIf { !it.deleted }?.value },
        writeRow = { id, kind, key, value ->
            account(id)?.write(Row("", kind, key, value ?: JsonNull, now(), deleted = value == null), state)
        },
    )

    fun stop() = server.stop()

    // Routing: one `when` on method and path; `*` matches one path segment.

    private fun handle(call: StubCall) {
        val p = call.exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
        val m = call.method
        val r = Req(call, p)
        synchronized(lock) {
            when {
                m == "GET" && p.like("pair") -> r.html(200, pairPage(call.query["code"].orEmpty(), null))
                m == "POST" && p.like("pair") -> approve(r)
                m == "POST" && p.like("device", "start") -> deviceStart(r)
                m == "POST" && p.like("device", "token") -> deviceToken(r)
                m == "GET" && p.like("email") -> r.ok(buildJsonObject { put("open", true) })
                m == "POST" && p.like("email", "start") -> emailStart(r)
                m == "POST" && p.like("device", "email") -> deviceEmail(r)
                m == "GET" && p.like("feedback", "*") -> openLink(r, state.feedback[p[1]])
                m == "GET" && p.like("s", "*") -> openLink(r, state.shares.firstOrNull { it.code == p[1] && it.expiresAt > now() }?.body)
                p.take(2) == listOf("sports", "logos") -> sports.handle(call) // crests load without a token
                p.like("tmdb", "images", "*", "*") -> movies.images(call, p)
                p.firstOrNull() == "updates" && updates.handle(call) -> Unit // the update channel needs no token
                else -> signedIn(r)?.let { (acc, dev) -> route(r, m, p, acc, dev) }
            }
            if (m != "GET") save()
        }
    }

    private fun route(r: Req, m: String, p: List<String>, acc: Acc, dev: Dev) {
        when {
            m == "GET" && p.like("me") -> r.ok(me(acc, r.call.header("X-Kids-World") == "1"))
            m == "GET" && p.like("devices") -> r.ok(JsonArray(state.devices.filter { it.account == acc.id }.map { deviceJson(it, dev) }))
            m == "DELETE" && p.like("devices", "*") -> removeDevice(r, acc, p[1])
            m == "POST" && p.like("device", "stats") -> { r.str("appVersion")?.let { dev.appVersion = it }; r.done() }
            m == "PUT" && p.like("last-played") -> { dev.lastPlayed = r.long("at"); r.done() }

            m == "GET" && p.like("sync") -> pull(r, acc)
            m == "POST" && p.like("sync") -> push(r, acc)

            m == "GET" && p.like("profiles") -> r.ok(JsonArray(acc.profiles.sortedBy { it.position }.map(::profileJson)))
            m == "POST" && p.like("profiles") -> createProfile(r, acc)
            m == "PATCH" && p.like("profiles", "*") -> withProfile(r, acc, p[1]) { updateProfile(r, acc, it) }
            m == "DELETE" && p.like("profiles", "*") -> withProfile(r, acc, p[1]) { deleteProfile(r, acc, it) }
            m == "POST" && p.like("profiles", "*", "check-pin") -> withProfile(r, acc, p[1]) { checkProfilePin(r, it) }

            m == "POST" && p.like("parental-pin", "check") -> checkParental(r, acc)
            m == "PUT" && p.like("parental-pin") -> setParental(r, acc)
            m == "DELETE" && p.like("parental-pin") -> removeParental(r, acc)

            m == "GET" && p.like("playlists") -> r.ok(JsonArray(acc.playlists.sortedBy { it.int("position") ?: 0 }))
            m == "POST" && p.like("playlists") -> createPlaylist(r, acc)
            m == "PUT" && p.like("playlists", "*") -> withPlaylist(r, acc, p[1]) { old ->
                acc.put(JsonObject(old + r.body.filterKeys { it != "id" && it != "earlierHistory" }))
                r.ok(acc.playlist(p[1])!!)
            }
            m == "DELETE" && p.like("playlists", "*") -> withPlaylist(r, acc, p[1]) { deletePlaylist(r, acc, it) }
            m == "POST" && p.like("playlists", "*", "restore-history") -> withPlaylist(r, acc, p[1]) { restoreHistory(r, acc, it) }
            m == "PUT" && p.like("playlists", "*", "guide-picks", "*") -> withPlaylist(r, acc, p[1]) { guidePick(r, acc, it, p[3]) }
            m == "PATCH" && p.like("playlists", "*", "provider") -> withPlaylist(r, acc, p[1]) { provider(r, acc, it) }
            m == "PUT" && p.like("playlists", "*", "connections") -> withPlaylist(r, acc, p[1]) { connections(r, acc, it) }
            m == "GET" && p.like("playlists", "*", "connections", "now") -> withPlaylist(r, acc, p[1]) { r.ok(leasesNow(p[1], dev)) }
            m == "POST" && p.like("playlists", "*", "connections", "hold") -> withPlaylist(r, acc, p[1]) { hold(r, p[1], dev) }
            m == "POST" && p.like("playlists", "*", "connections", "release") -> withPlaylist(r, acc, p[1]) {
                state.leases.removeAll { it.playlist == p[1] && it.device == dev.id && it.slot == (r.int("slot") ?: 0) }
                r.done()
            }
            m == "GET" && p.like("playlists", "*", "portal-session") -> withPlaylist(r, acc, p[1]) { portalSession(r, p[1]) }
            m == "PUT" && p.like("playlists", "*", "portal-session") -> withPlaylist(r, acc, p[1]) {
                val on = r.bool("sharing") ?: return@withPlaylist r.fail(400, "bad_request", "Say whether to share.")
                if (on) state.sharing.getOrPut(p[1]) { mutableMapOf() } else state.sharing.remove(p[1])
                r.done()
            }
            m == "POST" && p.like("playlists", "*", "portal-session", "token") -> withPlaylist(r, acc, p[1]) {
                val tokens = state.sharing[p[1]] ?: return@withPlaylist r.fail(409, "not_sharing", "This playlist's portal session isn't shared.")
                tokens[r.str("connection") ?: "main"] = r.str("token") ?: return@withPlaylist r.fail(400, "bad_request", "No token.")
                r.done()
            }

            m == "POST" && p.like("feedback") -> {
                val code = newCode()
                state.feedback[code] = JsonObject(r.body + ("from" to JsonPrimitive(dev.name)))
                r.ok(buildJsonObject { put("code", code); put("url", "$base/feedback/$code") })
            }
            m == "POST" && p.like("reports") -> plus(r, acc) { sendReport(r, acc, dev) }
            m == "GET" && p.like("reports") -> plus(r, acc) {
                r.ok(JsonArray(state.reports.filter { it.account == acc.id }.sortedByDescending { it.at }.map {
                    buildJsonObject { put("kind", it.kind); put("device", it.device); put("summary", it.summary); put("at", it.at) }
                }))
            }
            m == "POST" && p.like("shares") -> plus(r, acc) {
                val share = Shared(newCode(), acc.id, dev.name, now() + SHARE_MS, r.body)
                state.shares += share
                r.ok(shareJson(share))
            }
            m == "GET" && p.like("shares") -> r.ok(JsonArray(state.shares.filter { it.account == acc.id && it.expiresAt > now() }.map(::shareJson)))
            m == "DELETE" && p.like("shares", "*") ->
                if (state.shares.removeAll { it.account == acc.id && it.code == p[1] }) r.done()
                else r.fail(404, "not_found", "No such link.")
            m == "GET" && p.like("invites") -> r.ok(buildJsonObject {
                put("invites", JsonArray(acc.invites.map { buildJsonObject { put("email", it) } }))
            })

            m == "POST" && p.like("checks") -> {
                val check = Check(newId("ck"), acc.id, r.str("playlistId"), r.str("kind") ?: "check")
                state.checks += check
                r.ok(buildJsonObject { put("id", check.id) })
            }
            m == "GET" && p.like("checks", "pending") -> {
                val guides = r.call.query["guides"] == "true"
                state.checks.firstOrNull { it.account == acc.id && it.state == "asked" && (it.kind != "guides" || guides) }
                    ?.let { r.ok(buildJsonObject { put("id", it.id); put("playlistId", it.playlistId); put("kind", it.kind) }) }
                    ?: r.call.send(204, "")
            }
            m == "GET" && p.like("checks", "*") -> withCheck(r, acc, p[1]) { r.ok(json.encodeToJsonElement(Check.serializer(), it)) }
            m == "POST" && p.like("checks", "*", "started") -> withCheck(r, acc, p[1]) { it.state = "started"; r.done() }
            m == "POST" && p.like("checks", "*", "result") -> withCheck(r, acc, p[1]) {
                it.state = "done"; it.answer = r.body["result"] ?: r.body["text"]; r.done()
            }
            m == "POST" && p.like("checks", "*", "failed") -> withCheck(r, acc, p[1]) {
                it.state = "failed"; it.answer = r.body["message"]; r.done()
            }
            p.firstOrNull() == "sports" && sports.handle(r.call) -> Unit
            p.firstOrNull() == "family-help" -> {
                val pin = acc.pin
                helpPin = when {
                    pin == null -> null
                    pinRight(pin, r.str("pin")) -> r.str("pin")
                    else -> "\u0000"
                }
                help.handle(r.call, acc.id, acc.email)
            }
            p.firstOrNull() == "tmdb" && movies.answer(r.call, p) -> {}
            m == "GET" && p.like("keys", "subtitles") -> r.ok(buildJsonObject { put("apiKey", SubtitlesStub.STAND_IN_KEY) })
            else -> r.fail(404, "not_found", "The account has no such call.")
        }
    }

    // Signing in.

    private fun signedIn(r: Req): kotlin.Pair<Acc, Dev>? {
        val token = r.call.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val dev = state.devices.firstOrNull { token != null && it.token == token }
        val acc = dev?.let { d -> state.accounts.firstOrNull { it.id == d.account } }
        if (dev == null || acc == null) {
            r.fail(401, "signed_out", "This screen isn't signed in to the account.")
            return null
        }
        dev.lastSeen = now()
        r.call.header("X-Last-Played")?.toLongOrNull()?.let { dev.lastPlayed = it }
        r.call.header("X-App-Version")?.let { dev.appVersion = it }
        return acc to dev
    }

    private fun deviceStart(r: Req) {
        val pair = Pair(hex(16), userCode(), r.str("name") ?: "A screen", r.str("model").orEmpty(), r.str("appVersion").orEmpty(), now() + PAIR_MS)
        pairs[pair.deviceCode] = pair
        r.ok(buildJsonObject {
            put("deviceCode", pair.deviceCode); put("userCode", pair.userCode)
            put("verifyUrl", "$base/pair?code=${pair.userCode}"); put("expiresAt", pair.expiresAt); put("interval", 5)
        })
    }

    private fun livePair(code: String?): Pair? {
        pairs.values.removeAll { it.expiresAt <= now() }
        return pairs[code]
    }

    private fun deviceToken(r: Req) {
        val pair = livePair(r.str("deviceCode")) ?: return r.fail(410, "expired", "The sign-in code ran out. Start again.")
        val account = pair.approved ?: return r.call.send(202, """{"pending":true}""")
        pairs.remove(pair.deviceCode)
        r.ok(signIn(r, accountFor(account), pair))
    }

    private fun approve(r: Req) {
        val form = decodeForm(r.call.body)
        val code = form["code"].orEmpty().trim().uppercase()
        val email = form["email"].orEmpty().trim().lowercase()
        val pair = pairs.values.firstOrNull { it.userCode == code && it.expiresAt > now() }
        when {
            pair == null -> r.html(400, pairPage(code, "That code isn't known, or it ran out. Start again on the screen."))
            !email.contains('@') -> r.html(400, pairPage(code, "Enter the e-mail address of the account."))
            else -> {
                pair.approved = email
                r.html(200, page("<p>Approved: ${esc(pair.name)} signs in to $email by itself now.</p>"))
            }
        }
    }

    private fun emailStart(r: Req) {
        val email = r.str("email")?.trim()?.lowercase()?.takeIf { it.contains('@') }
            ?: return r.fail(400, "bad_email", "That isn't an e-mail address.")
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        codes[email] = Code(code, now() + CODE_MS)
        mailCode(email, code)
        r.ok(JsonObject(emptyMap()))
    }

    private fun deviceEmail(r: Req) {
        val pair = livePair(r.str("deviceCode")) ?: return r.fail(410, "expired", "The sign-in ran out. Start again.")
        val email = r.str("email")?.trim()?.lowercase().orEmpty()
        val sent = codes[email]?.takeIf { it.expiresAt > now() }
            ?: return r.fail(410, "code_expired", "That code ran out. Ask for a new one.")
        if (r.str("code")?.trim() != sent.code) {
            if (++sent.wrong >= MAX_TRIES) {
                codes.remove(email)
                return r.fail(429, "too_many_tries", "Too many wrong codes. Ask for a new one.")
            }
            return r.fail(403, "wrong_code", "That code isn't right.")
        }
        codes.remove(email)
        pairs.remove(pair.deviceCode)
        val acc = accountFor(email)
        (r.body["accepted"] as? JsonObject)?.forEach { (k, v) -> acc.accepted[k] = (v as? JsonPrimitive)?.contentOrNull.orEmpty() }
        r.ok(signIn(r, acc, pair))
    }

    private fun account(id: String) = state.accounts.firstOrNull { it.id == id }

    private fun accountFor(email: String): Acc = state.accounts.firstOrNull { it.email == email }
        ?: Acc(newId("ac"), email, false, seeded[email]?.kidsWorld ?: false).also {
            it.profiles += Prof(newId("pr"), email.substringBefore('@').replaceFirstChar { c -> c.uppercase() }, "violet", false, null, 0)
            state.accounts += it
        }

    private fun signIn(r: Req, acc: Acc, pair: Pair): JsonObject {
        val dev = Dev(newId("dv"), acc.id, hex(32), pair.name, pair.model, pair.appVersion, now())
        state.devices += dev
        return buildJsonObject {
            put("deviceToken", dev.token)
            put("device", buildJsonObject { put("id", dev.id); put("name", dev.name) })
            put("account", me(acc, r.call.header("X-Kids-World") == "1"))
        }
    }

    private fun removeDevice(r: Req, acc: Acc, id: String) {
        if (!state.devices.removeAll { it.account == acc.id && it.id == id }) return r.fail(404, "not_found", "No such screen.")
        state.leases.removeAll { it.device == id }
        r.done()
    }

    private fun me(acc: Acc, kids: Boolean) = buildJsonObject {
        put("id", acc.id)
        put("email", acc.email)
        put("plus", acc.plus)
        put("kidsWorld", kids && acc.kidsWorld)
        put("familyHelp", help.summary(acc.id))
        put("parentalPin", buildJsonObject {
            put("set", acc.pin != null); put("pinKind", acc.pinKind); put("updatedAt", acc.pinUpdatedAt)
        })
        put("providerNotes", acc.plus)
        put("usage", buildJsonObject { put("tvs", state.devices.count { it.account == acc.id }) })
    }

    private fun deviceJson(d: Dev, asking: Dev) = buildJsonObject {
        put("id", d.id); put("name", d.name); put("model", d.model); put("appVersion", d.appVersion)
        put("lastSeen", d.lastSeen); put("current", d.id == asking.id)
    }

    // Sync: rows newer-wins, each change numbered; the cursor is the last number a screen has.

    private fun pull(r: Req, acc: Acc) {
        val after = r.call.query["cursor"]?.toLongOrNull() ?: 0L
        val limit = (r.call.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 1000)
        val newer = acc.rows.values.filter { it.seq > after }.sortedBy { it.seq }
        val page = newer.take(limit)
        r.ok(buildJsonObject {
            put("items", JsonArray(page.map(::rowJson)))
            put("cursor", (page.lastOrNull()?.seq ?: after).toString())
            put("more", newer.size > page.size)
            put("now", now())
        })
    }

    private fun push(r: Req, acc: Acc) {
        val rejected = buildJsonArray {
            for (e in (r.body["items"] as? JsonArray).orEmpty()) {
                val o = e as? JsonObject ?: continue
                val row = Row(o.str("profileId") ?: "", o.str("kind").orEmpty(), o.str("key").orEmpty(), o["value"] ?: JsonNull,
                    o.long("updatedAt") ?: 0L, o.bool("deleted") ?: false, o.str("cleared"))
                val why = when {
                    row.kind.isEmpty() || row.key.isEmpty() -> "a row needs a kind and a key"
                    row.profileId == "local" -> "rows of this screen alone stay on it"
                    row.profileId != "" && acc.profiles.none { it.id == row.profileId } -> "no such profile"
                    o.toString().length > MAX_ROW_CHARS -> "too large"
                    (acc.rows[row.id]?.updatedAt ?: Long.MIN_VALUE) > row.updatedAt -> "the account has a newer one"
                    else -> null
                }
                if (why == null) acc.write(row, state) else add(buildJsonObject {
                    put("profileId", row.profileId); put("kind", row.kind); put("key", row.key); put("reason", why)
                })
            }
        }
        r.ok(buildJsonObject { put("rejected", rejected) })
    }

    private fun rowJson(row: Row) = buildJsonObject {
        put("profileId", row.profileId); put("kind", row.kind); put("key", row.key); put("value", row.value)
        put("updatedAt", row.updatedAt); put("deleted", row.deleted); row.cleared?.let { put("cleared", it) }
    }

    // Profiles and PINs.

    private fun profileJson(p: Prof) = buildJsonObject {
        put("id", p.id); put("name", p.name); put("color", p.color); put("kids", p.kids); put("hasPin", p.pin != null); put("position", p.position)
    }

    private fun withProfile(r: Req, acc: Acc, id: String, then: (Prof) -> Unit) =
        acc.profiles.firstOrNull { it.id == id }?.let(then) ?: r.fail(404, "not_found", "No such profile.")

    private fun createProfile(r: Req, acc: Acc) {
        val name = r.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return r.fail(400, "bad_name", "A profile needs a name.")
        val kids = r.bool("kids") ?: false
        roomRefusal(acc, acc.profiles.size + 1, grownUps(acc, null) + if (kids) 0 else 1)?.let { return r.fail(402, "plus_required", it) }
        val p = Prof(newId("pr"), name, r.str("color") ?: "violet", kids, null, (acc.profiles.maxOfOrNull { it.position } ?: -1) + 1)
        acc.profiles += p
        r.ok(profileJson(p))
    }

    private fun updateProfile(r: Req, acc: Acc, p: Prof) {
        val b = r.body
        val had = p.pin
        if ("pin" in b && had != null && !pinRight(had, b.str("currentPin"))) {
            return r.fail(403, "pin_needed", "Enter the profile's current PIN to change it.")
        }
        b.bool("kids")?.let { kids ->
            if (!kids && p.kids) roomRefusal(acc, acc.profiles.size, grownUps(acc, p.id) + 1)?.let { return r.fail(402, "plus_required", it) }
            p.kids = kids
        }
        b.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { p.name = it }
        b.str("color")?.let { p.color = it }
        if ("pin" in b) p.pin = b.str("pin")?.takeIf { it.isNotEmpty() }?.let(::pinHash)
        r.ok(profileJson(p))
    }

    private fun deleteProfile(r: Req, acc: Acc, p: Prof) {
        val had = p.pin
        if (had != null && !pinRight(had, r.str("currentPin"))) return r.fail(403, "pin_needed", "Enter the profile's PIN to delete it.")
        if (acc.profiles.size == 1) return r.fail(409, "last_profile", "An account keeps at least one profile.")
        acc.profiles.remove(p)
        acc.rows.values.filter { it.profileId == p.id && !it.deleted }.forEach { acc.write(it.gone(now()), state) }
        r.done()
    }

    private fun checkProfilePin(r: Req, p: Prof) {
        val pin = p.pin ?: return r.fail(404, "no_pin", "This profile has no PIN.")
        if (p.tries.tooMany(now())) return r.fail(429, "too_many_tries", "Too many tries. Wait 15 minutes.")
        val right = pinRight(pin, r.str("pin"))
        p.tries.count(right, now())
        r.ok(buildJsonObject { put("right", right) })
    }

    private fun grownUps(acc: Acc, except: String?) = acc.profiles.count { !it.kids && it.id != except }

    /** Why [profiles] profiles with [grownUps] grown-up ones don't fit, or null when they do. */
    private fun roomRefusal(acc: Acc, profiles: Int, grownUps: Int): String? = when {
        profiles > (if (acc.plus) 6 else 3) -> if (acc.plus) "An account has room for 6 profiles." else "More profiles come with Plus."
        !acc.plus && grownUps > 1 -> "A second grown-up profile comes with Plus."
        else -> null
    }

    private fun checkParental(r: Req, acc: Acc) {
        val pin = acc.pin ?: return r.fail(404, "no_pin", "The account has no parental PIN.")
        if (acc.pinTries.tooMany(now())) return r.fail(429, "too_many_tries", "Too many tries. Wait 15 minutes.")
        val right = pinRight(pin, r.str("pin"))
        acc.pinTries.count(right, now())
        if (right) r.done() else r.fail(403, "wrong_pin", "That PIN isn't right.")
    }

    private fun setParental(r: Req, acc: Acc) {
        val pin = r.str("pin")?.takeIf { it.length >= 4 } ?: return r.fail(400, "bad_pin", "A PIN has at least 4 characters.")
        if (!currentRight(r, acc)) return
        acc.pin = pinHash(pin)
        acc.pinKind = if (pin.all { it.isDigit() }) "numbers" else "letters"
        acc.pinUpdatedAt = now()
        r.ok(buildJsonObject { put("set", true); put("pinKind", acc.pinKind); put("updatedAt", acc.pinUpdatedAt) })
    }

    private fun removeParental(r: Req, acc: Acc) {
        if (!currentRight(r, acc)) return
        acc.pin = null; acc.pinKind = null; acc.pinUpdatedAt = now()
        r.done()
    }

    /** The account's PIN, when it has one, must come with the change; refuses the call otherwise. */
    private fun currentRight(r: Req, acc: Acc): Boolean {
        val pin = acc.pin ?: return true
        if (acc.pinTries.tooMany(now())) return false.also { r.fail(429, "too_many_tries", "Too many tries. Wait 15 minutes.") }
        val right = pinRight(pin, r.str("current"))
        acc.pinTries.count(right, now())
        if (!right) r.fail(403, "pin_needed", "Enter the current parental PIN.")
        return right
    }

    // Playlists.

    private fun withPlaylist(r: Req, acc: Acc, id: String, then: (JsonObject) -> Unit) =
        acc.playlist(id)?.let(then) ?: r.fail(404, "not_found", "No such playlist.")

    private fun createPlaylist(r: Req, acc: Acc) {
        val name = r.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return r.fail(400, "bad_name", "A playlist needs a name.")
        if (!acc.plus && acc.playlists.isNotEmpty()) return r.fail(402, "plus_required", "More than one playlist comes with Plus.")
        val at = r.int("position")?.takeIf { it >= 0 } ?: acc.playlists.size
        val made = JsonObject(r.body - "earlierHistory" + mapOf("id" to JsonPrimitive(newId("pl")), "name" to JsonPrimitive(name), "position" to JsonPrimitive(at)))
        acc.playlists += made
        val earlier = made.str("sourceFp")?.let { acc.setAside[it]?.size } ?: 0
        r.ok(if (earlier > 0) JsonObject(made + ("earlierHistory" to JsonPrimitive(earlier))) else made)
    }

    /** Removes the playlist; the rows about its source are set aside, to come back on a restore. */
    private fun deletePlaylist(r: Req, acc: Acc, pl: JsonObject) {
        val id = pl.str("id")!!
        acc.playlists.removeAll { it.str("id") == id }
        state.leases.removeAll { it.playlist == id }
        state.sharing.remove(id)
        pl.str("sourceFp")?.let { fp ->
            val rows = acc.rows.values.filter { !it.deleted && it.key.startsWith("$fp/") }
            if (rows.isNotEmpty()) acc.setAside[fp] = acc.setAside[fp].orEmpty() + rows
            rows.forEach { acc.write(it.gone(now()), state) }
        }
        r.done()
    }

    private fun restoreHistory(r: Req, acc: Acc, pl: JsonObject) {
        val rows = pl.str("sourceFp")?.let { acc.setAside.remove(it) }.orEmpty()
        var restored = 0
        for (row in rows) {
            val current = acc.rows[row.id]
            if (current == null || current.deleted) {
                acc.write(row.copy(updatedAt = maxOf(now(), (current?.updatedAt ?: 0) + 1)), state)
                restored++
            }
        }
        r.ok(buildJsonObject { put("restored", restored) })
    }

    private fun guidePick(r: Req, acc: Acc, pl: JsonObject, channel: String) {
        val config = pl["config"] as? JsonObject ?: JsonObject(emptyMap())
        val picks = (config["guidePicks"] as? JsonObject).orEmpty()
        val pick = r.body["pick"]?.takeIf { it is JsonObject }
        val next = if (pick == null) picks - channel else picks + (channel to pick)
        acc.put(JsonObject(pl + ("config" to JsonObject(config + ("guidePicks" to JsonObject(next))))))
        r.ok(acc.playlist(pl.str("id")!!)!!)
    }

    private fun provider(r: Req, acc: Acc, pl: JsonObject) {
        if (!acc.plus) return r.fail(402, "plus_required", "Provider notes come with Plus.")
        val card = (pl["provider"] as? JsonObject).orEmpty().toMutableMap()
        for ((k, v) in r.body) {
            when {
                k == "reported" -> card[k] = v
                v is JsonNull || (v as? JsonPrimitive)?.content?.isEmpty() == true -> card.remove(k)
                v is JsonPrimitive && v.isString -> card[k] = v
            }
        }
        acc.put(JsonObject(pl + ("provider" to JsonObject(card))))
        r.done()
    }

    private fun connections(r: Req, acc: Acc, pl: JsonObject) {
        if (!acc.plus) return r.fail(402, "plus_required", "More connections come with Plus.")
        val changed = listOf("connections" to r.body["extras"], "pins" to r.body["pins"])
            .mapNotNull { (k, v) -> v?.takeIf { it !is JsonNull }?.let { k to it } }
        acc.put(JsonObject(pl + changed))
        r.done()
    }

    private fun leasesNow(playlist: String, dev: Dev): JsonObject {
        state.leases.removeAll { it.heldAt + LEASE_MS < now() }
        return buildJsonObject {
            put("leases", JsonArray(state.leases.filter { it.playlist == playlist }.map { l ->
                buildJsonObject {
                    put("connection", l.connection); put("slot", l.slot)
                    put("device", state.devices.firstOrNull { it.id == l.device }?.name.orEmpty()); put("mine", l.device == dev.id)
                }
            }))
        }
    }

    private fun hold(r: Req, playlist: String, dev: Dev) {
        val connection = r.str("connection") ?: "main"
        val slot = r.int("slot") ?: 0
        state.leases.removeAll { it.heldAt + LEASE_MS < now() }
        val other = state.leases.firstOrNull { it.playlist == playlist && it.connection == connection && !(it.device == dev.id && it.slot == slot) }
        if (other != null && r.bool("takeOver") != true) return r.ok(buildJsonObject { put("held", false) })
        state.leases.removeAll { it.playlist == playlist && (it.connection == connection || (it.device == dev.id && it.slot == slot)) }
        state.leases += Lease(playlist, connection, dev.id, slot, now())
        r.ok(buildJsonObject { put("held", true) })
    }

    private fun portalSession(r: Req, playlist: String) {
        val tokens = state.sharing[playlist]
        r.ok(buildJsonObject {
            put("sharing", tokens != null)
            put("token", tokens?.get(r.call.query["connection"] ?: "main"))
        })
    }

    // Support.

    private fun plus(r: Req, acc: Acc, then: () -> Unit) =
        if (acc.plus) then() else r.fail(402, "plus_required", "That comes with Plus.")

    private fun sendReport(r: Req, acc: Acc, dev: Dev) {
        val report = Report(newId("rp"), acc.id, r.str("kind") ?: "manual", dev.name, r.str("summary").orEmpty(), r.long("at") ?: now(), r.body)
        state.reports += report
        r.ok(buildJsonObject { put("id", report.id) })
    }

    private fun shareJson(s: Shared) = buildJsonObject {
        put("code", s.code); put("url", "$base/s/${s.code}"); put("expiresAt", s.expiresAt); put("deviceName", s.device)
    }

    private fun openLink(r: Req, body: JsonObject?) =
        if (body == null) r.fail(404, "not_found", "This link isn't known or it ran out.") else r.ok(body)

    private fun withCheck(r: Req, acc: Acc, id: String, then: (Check) -> Unit) =
        state.checks.firstOrNull { it.id == id && it.account == acc.id }?.let(then) ?: r.fail(404, "not_found", "No such check.")

    // Pages for people.

    private fun pairPage(code: String, problem: String?) = page(
        (problem?.let { "<p><b>${esc(it)}</b></p>" } ?: "") +
            """<form method="post" action="/pair"><p>Code on the screen <input name="code" value="${esc(code)}"></p>""" +
            """<p>E-mail of the account <input name="email" type="email"></p><p><button>Sign the screen in</button></p></form>""",
    )

    private fun page(body: String) =
        """<!doctype html><html><head><meta charset="utf-8"><title>Sign a screen in</title></head><body><h1>Sign a screen in</h1>$body</body></html>"""

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // State and its file.

    private fun save() {
        dir.mkdirs()
        val tmp = File(dir, "account.json.tmp")
        tmp.writeText(json.encodeToString(State.serializer(), state))
        tmp.renameTo(file)
    }

    private fun now() = System.currentTimeMillis()
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun newId(prefix: String) = "${prefix}_${hex(6)}"
    private fun newCode() = (0 until 6).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
    private fun userCode() = newCode().let { it.take(3) + "-" + it.drop(3) }

    private fun pinHash(pin: String): String {
        val salt = hex(8)
        return "$salt:" + sha("$salt:$pin")
    }

    private fun pinRight(stored: String, pin: String?): Boolean =
        pin != null && MessageDigest.isEqual(sha("${stored.substringBefore(':')}:$pin").encodeToByteArray(), stored.substringAfter(':').encodeToByteArray())

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.encodeToByteArray()).joinToString("") { "%02x".format(it) }

    /** One request with its JSON body and the answers. */
    private class Req(val call: StubCall, val path: List<String>) {
        val body: JsonObject by lazy { runCatching { json.parseToJsonElement(call.body).jsonObject }.getOrDefault(JsonObject(emptyMap())) }
        fun str(k: String) = body.str(k)
        fun long(k: String) = body.long(k)
        fun int(k: String) = (body[k] as? JsonPrimitive)?.intOrNull
        fun bool(k: String) = body.bool(k)
        fun ok(e: JsonElement) = call.send(200, e.toString())
        fun done() = call.send(204, "")
        fun html(status: Int, text: String) = call.send(status, text, "text/html; charset=utf-8")
        fun fail(status: Int, code: String, message: String) =
            call.send(status, buildJsonObject { put("error", code); put("message", message) }.toString())
    }

    @Serializable
    private class Seed(val email: String, val kidsWorld: Boolean = false)

    private class Pair(
        val deviceCode: String, val userCode: String, val name: String, val model: String, val appVersion: String, val expiresAt: Long,
        var approved: String? = null,
    )

    private class Code(val code: String, val expiresAt: Long, var wrong: Int = 0)

    @Serializable
    private class State(
        val accounts: MutableList<Acc> = mutableListOf(),
        val devices: MutableList<Dev> = mutableListOf(),
        var seq: Long = 0,
        val leases: MutableList<Lease> = mutableListOf(),
        /** Playlists whose portal session is shared: connection id to the token shared. */
        val sharing: MutableMap<String, MutableMap<String, String>> = mutableMapOf(),
        val feedback: MutableMap<String, JsonObject> = mutableMapOf(),
        val reports: MutableList<Report> = mutableListOf(),
        val shares: MutableList<Shared> = mutableListOf(),
        val checks: MutableList<Check> = mutableListOf(),
    )

    @Serializable
    private class Acc(
        val id: String,
        val email: String,
        val plus: Boolean = false,
        val kidsWorld: Boolean = false,
        val accepted: MutableMap<String, String> = mutableMapOf(),
        var pin: String? = null,
        var pinKind: String? = null,
        var pinUpdatedAt: Long? = null,
        val pinTries: Tries = Tries(),
        val profiles: MutableList<Prof> = mutableListOf(),
        val playlists: MutableList<JsonObject> = mutableListOf(),
        val rows: MutableMap<String, Row> = mutableMapOf(),
        /** Rows of removed playlists by source fingerprint, until they are brought back. */
        val setAside: MutableMap<String, List<Row>> = mutableMapOf(),
        val invites: MutableList<String> = mutableListOf(),
    ) {
        fun playlist(id: String) = playlists.firstOrNull { it.str("id") == id }
        fun put(p: JsonObject) { playlists.replaceAll { if (it.str("id") == p.str("id")) p else it } }
        fun write(row: Row, state: State) { rows[row.id] = row.copy(seq = ++state.seq) }
    }

    @Serializable
    private class Prof(val id: String, var name: String, var color: String, var kids: Boolean, var pin: String?, val position: Int, val tries: Tries = Tries())

    /** Wrong PIN tries: five within 15 minutes stop further tries until then. */
    @Serializable
    private class Tries(var wrong: Int = 0, var since: Long = 0) {
        fun tooMany(now: Long) = wrong >= MAX_TRIES && now - since < TRIES_MS
        fun count(right: Boolean, now: Long) {
            if (right || now - since >= TRIES_MS) { wrong = 0; since = now }
            if (!right) wrong++
        }
    }

    @Serializable
    private data class Row(
        val profileId: String, val kind: String, val key: String, val value: JsonElement = JsonNull,
        val updatedAt: Long, val deleted: Boolean = false, val cleared: String? = null, val seq: Long = 0,
    ) {
        val id get() = "$profileId|$kind|$key"
        fun gone(at: Long) = copy(value = JsonNull, updatedAt = maxOf(at, updatedAt + 1), deleted = true, cleared = null)
    }

    @Serializable
    private class Dev(
        val id: String, val account: String, val token: String, val name: String, val model: String,
        var appVersion: String, var lastSeen: Long, var lastPlayed: Long? = null,
    )

    @Serializable
    private class Lease(val playlist: String, val connection: String, val device: String, val slot: Int, val heldAt: Long)

    @Serializable
    private class Report(val id: String, val account: String, val kind: String, val device: String, val summary: String, val at: Long, val body: JsonObject)

    @Serializable
    private class Shared(val code: String, val account: String, val device: String, val expiresAt: Long, val body: JsonObject)

    @Serializable
    private class Check(val id: String, val account: String, val playlistId: String?, val kind: String, var state: String = "asked", var answer: JsonElement? = null)

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        private val random = SecureRandom()
        private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val PAIR_MS = 15 * 60_000L
        private const val CODE_MS = 15 * 60_000L
        private const val SHARE_MS = 24 * 3_600_000L
        private const val LEASE_MS = 2 * 60_000L
        private const val TRIES_MS = 15 * 60_000L
        private const val MAX_TRIES = 5
        private const val MAX_ROW_CHARS = 64_000

        /** `AccountStub [port] [folder]`: 8790 and target/account-stand-in unless given. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = AccountStub(args.getOrNull(0)?.toIntOrNull() ?: 8790, File(args.getOrNull(1) ?: "target/account-stand-in"))
            println("account stand-in at ${stub.base} (approve screens at ${stub.base}/pair)")
            Thread.currentThread().join()
        }
    }
}

private fun List<String>.like(vararg pattern: String) =
    size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == this[it] }

private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
private fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject?.orEmpty() = this ?: JsonObject(emptyMap())
private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
