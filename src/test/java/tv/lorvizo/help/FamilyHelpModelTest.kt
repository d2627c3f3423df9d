/*
 * Drives FamilyHelpModel through a real AccountApi against the in-process AccountStub. In the
 * first test, one account makes a help code behind its parental PIN, a second account joins with
 * that code, and the first lets them in. The helper then edits a synced row, and the model lists
 * the change and undoes it. The stub hands each sign-in code to the lambda, which keeps it in
 * mailed so that signIn can finish the device sign-in. The second test stops the stub part-way
 * through to check what the model keeps and reports when calls fail.
 */
package tv.lorvizo.help

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.SyncItem
import tv.lorvizo.stubs.AccountStub

/** Family help through the account client, against the account service stand-in. */
class FamilyHelpModelTest {
    /**
     * JUnit injects a fresh temporary directory for each test, and it is handed to the stub.
     */
    @TempDir
    lateinit var dir: File

    private val mailed = mutableMapOf<String, String>()
    /**
     * The stub is lazy so that it is built only after dir has been injected. Each mailed code
     * overwrites the previous one for the same email.
     */
    private val stub by lazy { AccountStub(0, dir, seed = null) { email, code -> mailed[email] = code } }

    @AfterEach
    fun stop() = stub.stop()

    /**
     * token starts as null and is read by the lambda on each request. Calls before deviceEmail
     * therefore go out without a device token, and later calls carry it. getValue throws if the
     * stub mailed no code for this email.
     */
    private suspend fun signIn(email: String): AccountApi {
        var token: String? = null
        val api = AccountApi(stub.base, { null }, "test", { token })
        val start = api.deviceStart("Screen", "desktop", "test")
        api.emailStartForDevCode(email)
        token = api.deviceEmail(start.deviceCode, email, mailed.getValue(email), emptyMap()).deviceToken
        return api
    }

    /**
     * Fixed strings, so that assertions can compare messages such as "wrong PIN" or "changed News"
     * exactly.
     */
    private val words = object : HelpWords {
        override val wrongPin = "wrong PIN"
        override val tooManyTries = "too many"
        override val offline = "offline"
        override val failed = "failed"
        override fun codeUntil(time: String) = "until $time"
        override fun added(name: String) = "added $name"
        override fun changed(name: String) = "changed $name"
        override fun removed(name: String) = "removed $name"
    }

    /**
     * A format that gives the same result every time. dayOf divides by the milliseconds in a day,
     * so 172_800_000 gives day 2.
     */
    private val format = object : HelpFormat {
        override fun time(ms: Long) = "T$ms"
        override fun shortDate(ms: Long) = "D$ms"
        override fun dayOf(ms: Long) = ms / 86_400_000
        override fun number(n: Int) = n.toString()
    }

    @Test
    fun aHelperComesInWithTheCodeAndTheirChangeIsUndone() = runBlocking {
        val home = signIn("ann@example.com")
        val gran = signIn("gran@example.com")
        home.setParentalPin("1234", null)
        // Seeds the synced group row news with "locked". The helper later changes it to "open",
        // and undo is expected to restore "locked".
        home.pushSyncPaged(listOf(SyncItem("", "group", "news", JsonPrimitive("locked"), 1))) {}
        suspend fun news() = home.pullSync(null).items.single { it.kind == "group" && it.key == "news" }.value

        var refreshed = 0
        val memory = HelpMemory()
        // refreshed counts calls to the last callback, and the test expects two of them by the
        // end.
        val model = FamilyHelpModel(home, System::currentTimeMillis, memory, { words }, format, { true }, { refreshed++ })

        // Once a PIN is set, both a wrong PIN and an empty PIN give the wrong-PIN problem. The
        // right PIN shows a code and stores that same code in memory.
        model.makeCode("0000")
        assertEquals(CodeView.Problem(wrongPin = true, message = "wrong PIN"), model.code.value)
        model.makeCode("")
        assertEquals(CodeView.Problem(wrongPin = true, message = "wrong PIN"), model.code.value)
        model.makeCode("1234")
        val shown = assertIs<CodeView.Shown>(model.code.value)
        assertEquals(shown.code, memory.code)

        // The helper types the code on their own screen; the watch loop hears of it.
        assertTrue(gran.helpCall("POST", "/family-help/join", buildJsonObject { put("code", shown.code) }).ok)
        // watch keeps running until it is cancelled, so it runs in its own job on IO. The loop
        // polls every 20 ms, and withTimeout fails the test if nobody is asking within 5 s.
        val watcher = launch(Dispatchers.IO) { model.watch({ HelpSummary() }, { true }) }
        withTimeout(5_000) { while (model.asking.value == null) delay(20) }
        watcher.cancel()
        assertEquals("gran@example.com", model.asking.value?.name)
        assertTrue(home.me().familyHelp!!.asking)

        // Accepting the request clears the code both from the view and from memory.
        assertTrue(model.answer(true).ok)
        assertEquals(CodeView.None, model.code.value)
        assertEquals(null, memory.code)
        assertTrue(model.letIn(model.helpers.value.single()).ok)
        assertTrue(model.visiting(home.me().familyHelp))
        assertTrue(gran.helpCall("PUT", "/family-help/visiting/rows", buildJsonObject {
            put("kind", "group"); put("key", "news"); put("name", "News"); put("value", "open")
        }).ok)
        assertEquals(JsonPrimitive("open"), news())

        // Stopping the visit turns the helper's one edit into a line built by words.changed from
        // the row name "News".
        assertTrue(model.stopNow(model.helpers.value.single()).ok)
        assertTrue(!model.visiting(home.me().familyHelp))
        val line = model.visits.value.single().changes.single()
        assertEquals("changed News", line.text)
        assertTrue(model.undo(line.change).ok)
        assertEquals(JsonPrimitive("locked"), news())
        assertTrue(model.visits.value.single().changes.single().undone)
        assertEquals(2, refreshed)
    }

    @Test
    fun aCodeTheServiceStillHoldsStaysWhenCancellingFails() = runBlocking {
        val home = signIn("bo@example.com")
        // No PIN is set for this account, so makeCode("") shows a code straight away.
        val model = FamilyHelpModel(home, System::currentTimeMillis, HelpMemory(), { words }, format, { false }, {})
        model.makeCode("")
        assertNotNull(model.code.value as? CodeView.Shown)
        // With the stub stopped, every call fails. cancelCode is expected to leave the code shown,
        // and letIn returns the words.offline message.
        stub.stop()
        model.cancelCode()
        assertIs<CodeView.Shown>(model.code.value)
        assertEquals(HelpOutcome(false, "offline"), model.letIn(Helper("x", "X", null)))
    }
}
