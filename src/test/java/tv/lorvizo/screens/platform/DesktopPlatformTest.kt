/*
 * Checks DesktopPlatform's choice of account service address and the facts its device reports. The
 * platform is built with a lookup from variable name to value, so the test supplies the
 * environment instead of the process's own.
 */
package tv.lorvizo.screens.platform

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.screens.data.EventLog

class DesktopPlatformTest {
    private val log = EventLog(Files.createTempDirectory("log").toFile())

    @Test
    fun theAccountServiceIsTheAskedAddressElseTheEnvironmentsElseTheDefault() {
        val set = DesktopPlatform { if (it == DesktopPlatform.ACCOUNT_ENV) "http://127.0.0.1:9/" else null }
        // An address passed in wins over the variable, and its trailing slash is dropped, as it is
        // for the variable on the next line.
        assertEquals("http://127.0.0.1:7", set.accountService("http://127.0.0.1:7/", log))
        assertEquals("http://127.0.0.1:9", set.accountService(null, log))
        // A blank address counts as none; with no variable either, the default is used and the
        // log's latest line ends with (default).
        assertEquals(DesktopPlatform.DEFAULT_ACCOUNT, DesktopPlatform { null }.accountService(" ", log))
        assertTrue(log.latest().first().endsWith("(default)"))
    }

    @Test
    fun thePlatformNamesItsEngineAndItself() {
        val platform = DesktopPlatform()
        // The engine version is passed as the failure message, so a mismatch shows what was found.
        assertTrue(platform.engineVersion().startsWith("3."), platform.engineVersion())
        val facts = platform.device.facts()
        assertEquals(System.getProperty("os.arch"), facts["arch"]!!.jsonPrimitive.content)
        assertEquals("${platform.device.productName} ${platform.device.versionName}", facts["app"]!!.jsonPrimitive.content)
    }
}
