/*
 * Checks Parental PIN handling both signed in to an account and signed out, using an AccountStub
 * whose mail callback records each emailed code in mailed. Signing in takes start, then emailCode,
 * then emailSignIn with the recorded code and the value start returned. Signed in, a PIN set
 * through one Store is judged by the account for a Parental built on a different Store. Signed
 * out, the PIN stays on this computer, and changing it needs the current one.
 */
package tv.lorvizo.screens.data

import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import tv.lorvizo.account.ParentalRules
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.stubs.AccountStub
import tv.lorvizo.words.W

class ParentalTest {
    private val dir = createTempDirectory().toFile()
    private val mailed = mutableMapOf<String, String>()
    private val stub = AccountStub(0, dir.resolve("service"), seed = null) { email, code -> mailed[email] = code }

    @AfterTest fun stop() = stub.stop()

    @Test fun `the account refuses a wrong parental PIN and accepts the right one`() = runBlocking {
        val log = EventLog(dir)
        val account = Account(stub.base, dir, Store(dir), log, DesktopPlatform().device)
        val start = account.start()
        account.emailCode("ann@example.com")
        account.emailSignIn(start, "ann@example.com", mailed.getValue("ann@example.com"), mapOf("terms" to "3"))
        // set returns null when it succeeds, and a message otherwise.
        assertNull(Parental(Store(dir.resolve("a")), account, log).set("2468", null))
        // Another screen of the account, with no copy of the PIN: the account judges it.
        val other = Parental(Store(dir.resolve("b")), account, log)
        assertEquals(ParentalRules.WRONG, other.verify("1111"))
        assertNull(other.verify("2468"))
        // Store b never saw the PIN, yet it reports one, and reports that it came from the
        // account.
        assertEquals(true to true, other.state.hasPin to other.state.fromAccount)
    }

    @Test fun `signed out, this computer's PIN changes only with the current one`() = runBlocking {
        val log = EventLog(dir)
        val parental = Parental(Store(dir), Account(stub.base, dir, Store(dir), log, DesktopPlatform().device), log)
        assertNull(parental.set("2468", null))
        // A wrong current PIN returns enterParentalPinToChange and leaves the PIN as it was, which
        // the next line proves by changing it with 2468.
        assertEquals(W.account.enterParentalPinToChange, parental.set("1357", "1111"))
        assertNull(parental.set("1357", "2468"))
        assertNull(parental.verify("1357"))
    }
}
