package tv.lorvizo.account

import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tv.lorvizo.stubs.AccountStub
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The client against the account service stand-in. */
class AccountApiTest {
    @TempDir
    lateinit var dir: File

    private val mailed = mutableMapOf<String, String>()
    private val stub by lazy { AccountStub(0, dir, seed = null) { email, code -> mailed[email] = code } }

    @AfterEach
    fun stop() = stub.stop()

    /** A client whose token is whatever [Screen.token] holds. */
    private inner class Screen {
        var token: String? = null
        var deviceId = ""
        val api = AccountApi(stub.base, { null }, "test", { token })

        suspend fun signIn(email: String, name: String) = apply {
            val start = api.deviceStart(name, "desktop", "test")
            assertNull(api.emailStartForDevCode(email), "the code goes by mail, not in the answer")
            val t = api.deviceEmail(start.deviceCode, email, mailed.getValue(email), emptyMap())
            token = t.deviceToken
            deviceId = t.device.id
        }
    }

    @Test
    fun `e-mail sign-in refuses a wrong code and takes the right one`() = runBlocking {
        val screen = Screen()
        val start = screen.api.deviceStart("Living room", "desktop", "test")
        screen.api.emailStartForDevCode("ann@example.com")
        val wrong = assertFailsWith<AccountException> {
            screen.api.deviceEmail(start.deviceCode, "ann@example.com", "wrong", mapOf("terms" to "3"))
        }
        assertEquals(403, wrong.status)
        assertFalse(wrong.signedOut)
        val t = screen.api.deviceEmail(start.deviceCode, "ann@example.com", mailed.getValue("ann@example.com"), mapOf("terms" to "3"))
        assertEquals("Living room", t.device.name)
        screen.token = t.deviceToken
        assertEquals("ann@example.com", screen.api.me().email)
    }

    @Test
    fun `a push reaches another screen by its cursor and the newer edit wins`() = runBlocking {
        val a = Screen().signIn("bo@example.com", "Kitchen")
        val b = Screen().signIn("bo@example.com", "Bedroom")
        fun row(value: String, at: Long) = SyncItem("", "setting", "theme", JsonPrimitive(value), at)

        val pages = mutableListOf<List<SyncItem>>()
        assertEquals(listOf(row("dark", 200)), a.api.pushSyncPaged(listOf(row("dark", 200))) { pages += it }.sent)
        assertEquals(listOf(listOf(row("dark", 200))), pages)
        val stale = b.api.pushSyncPaged(listOf(row("light", 100))) {}
        assertTrue(stale.sent.isEmpty())
        assertEquals("theme", stale.rejected.single().key)

        val first = b.api.pullSync(null)
        assertEquals(listOf(row("dark", 200)), first.items)
        b.api.pushSyncPaged(listOf(row("light", 300))) {}
        assertEquals(listOf(row("light", 300)), a.api.pullSync(null).items)
        assertEquals(listOf(row("light", 300)), b.api.pullSync(first.cursor).items)
    }

    @Test
    fun `a profile PIN is refused when wrong and accepted when right`() = runBlocking {
        val api = Screen().signIn("cy@example.com", "Den").api
        val profile = api.profiles().single()
        assertTrue(api.updateProfile(profile.id, buildJsonObject { put("pin", "1234") }).hasPin)
        assertFalse(api.checkPin(profile.id, "4321"))
        assertTrue(api.checkPin(profile.id, "1234"))
        val unproven = assertFailsWith<AccountException> { api.updateProfile(profile.id, buildJsonObject { put("pin", "5678") }) }
        assertEquals(403, unproven.status)
        api.updateProfile(profile.id, buildJsonObject { put("pin", "5678"); put("currentPin", "1234") })
        assertTrue(api.checkPin(profile.id, "5678"))
    }

    @Test
    fun `a removed screen's token is signed out and a stopped service is unreachable`() = runBlocking {
        val screen = Screen().signIn("di@example.com", "Office")
        screen.api.removeDevice(screen.deviceId)
        val e = assertFailsWith<AccountException> { screen.api.me() }
        assertEquals(401, e.status)
        assertTrue(e.signedOut)
        stub.stop()
        assertFailsWith<IOException> { screen.api.me() }
        Unit
    }
}
