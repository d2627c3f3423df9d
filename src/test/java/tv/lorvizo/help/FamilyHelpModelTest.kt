package tv.lorvizo.help

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.stubs.AccountHelpRoutes
import tv.lorvizo.stubs.StubServer

class FamilyHelpModelTest {
    private val rows = mutableMapOf<String, JsonElement>("group/news" to JsonPrimitive("locked"))
    private val help = AccountHelpRoutes(
        parentalPin = { if (it == "owner") "1234" else null },
        readRow = { _, kind, key -> rows["$kind/$key"] },
        writeRow = { _, kind, key, value -> if (value == null) rows.remove("$kind/$key") else rows["$kind/$key"] = value },
    )
    private val server = StubServer(0) { call ->
        val who = call.header("Authorization")!!.removePrefix("Bearer ")
        help.handle(call, who, who.replaceFirstChar { it.uppercase() })
    }
    private val http = HttpClient.newHttpClient()

    private fun send(token: String, method: String, path: String, body: JsonElement?): HelpReply {
        val request = HttpRequest.newBuilder(URI(server.base + path))
            .header("Authorization", "Bearer $token")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val answer = http.send(request, HttpResponse.BodyHandlers.ofString())
        return HelpReply(answer.statusCode(), answer.body().takeIf { it.isNotBlank() }?.let(Json::parseToJsonElement))
    }

    private val routes = object : HelpRoutes {
        override suspend fun helpCall(method: String, path: String, body: JsonElement?) =
            withContext(Dispatchers.IO) { send("owner", method, path, body) }
    }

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

    private val format = object : HelpFormat {
        override fun time(ms: Long) = "T$ms"
        override fun shortDate(ms: Long) = "D$ms"
        override fun dayOf(ms: Long) = ms / 86_400_000
        override fun number(n: Int) = n.toString()
    }

    private var refreshed = 0
    private val memory = HelpMemory()
    private val model = FamilyHelpModel(routes, System::currentTimeMillis, memory, { words }, format, { true }, { refreshed++ })

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun aHelperComesInWithTheCodeAndTheirChangeIsUndone() = runBlocking {
        model.makeCode("0000")
        assertEquals(CodeView.Problem(wrongPin = true, message = "wrong PIN"), model.code.value)
        model.makeCode("")
        assertEquals(CodeView.Problem(wrongPin = true, message = "wrong PIN"), model.code.value)

        model.makeCode("1234")
        val shown = assertIs<CodeView.Shown>(model.code.value)
        assertEquals(shown.code, memory.code)

        // The helper types the code on their own device; the watch loop hears of it.
        val joined = withContext(Dispatchers.IO) {
            send("gran", "POST", "/family-help/join", buildJsonObject { put("code", shown.code) })
        }
        assertTrue(joined.ok)
        val watcher = launch(Dispatchers.IO) { model.watch({ HelpSummary() }, { true }) }
        withTimeout(5_000) { while (model.asking.value == null) delay(20) }
        watcher.cancel()
        assertEquals("Gran", model.asking.value?.name)

        assertTrue(model.answer(true).ok)
        assertEquals(CodeView.None, model.code.value)
        assertEquals(null, memory.code)
        val gran = model.helpers.value.single()

        assertTrue(model.letIn(gran).ok)
        assertTrue(model.visiting(HelpSummary()))
        withContext(Dispatchers.IO) {
            send("gran", "PUT", "/family-help/visiting/rows", buildJsonObject {
                put("kind", "group"); put("key", "news"); put("name", "News"); put("value", "open")
            })
        }
        assertEquals(JsonPrimitive("open"), rows["group/news"])

        assertTrue(model.stopNow(model.helpers.value.single()).ok)
        assertTrue(!model.visiting(HelpSummary()))
        val line = model.visits.value.single().changes.single()
        assertEquals("changed News", line.text)

        assertTrue(model.undo(line.change).ok)
        assertEquals(JsonPrimitive("locked"), rows["group/news"])
        assertTrue(model.visits.value.single().changes.single().undone)
        assertEquals(2, refreshed)
    }

    @Test
    fun aCodeTheServiceStillHoldsStaysWhenCancellingFails() = runBlocking {
        model.makeCode("1234")
        server.stop()
        model.cancelCode()
        assertIs<CodeView.Shown>(model.code.value)
        assertEquals(false, model.letIn(Helper("x", "X", null)).ok)
    }
}
