/*
 * Opens the whole app with openApp against an AccountStub and a ProviderStub, signs in to a free
 * account and shows AppRoot through the Compose test rule. Through it the test checks the playlist
 * editor's portal sharing switch, the refusal of an extra connection, the crash card and the Later
 * button of an update offer. App state is set on Dispatchers.Main through main, the dispatcher the
 * app's scope also uses. Account calls complete in the background, so checks wait with waitUntil.
 * After each test the app quits, then the scope is cancelled and both servers stop.
 */
package tv.lorvizo.screens.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import tv.lorvizo.account.Crashes
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.Launch
import tv.lorvizo.screens.openApp
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.stubs.AccountStub
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/**
 * What the account stand-in (which answers unpaid) gives the playlist editor's account section, the
 * crash card and the update offer, on the state main builds.
 */
@OptIn(ExperimentalTestApi::class)
class AccountSectionTest {
    private val provider = ProviderStub(0)
    private val dir = Files.createTempDirectory("account-section").toFile()
    /**
     * A ConcurrentHashMap, so the mail callback and the test can use it from different threads.
     */
    private val mailed = ConcurrentHashMap<String, String>()
    private val account = AccountStub(0, File(dir, "account"), mailCode = { email, code -> mailed[email] = code })
    /**
     * SupervisorJob keeps one failing child from cancelling the rest of the app's work in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var app: AppState? = null

    private fun <T> main(block: suspend () -> T): T = runBlocking(Dispatchers.Main) { block() }

    /** The app signed in to a free account, its root on screen. */
    private fun ComposeUiTest.open(): AppState {
        val app = main {
            // Launch gets the account address as a command-line option and the platform an empty
            // environment, so the app talks only to AccountStub.
            openApp(Launch(listOf("--account", account.base)) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs"))
        }.also { app = it }
        main {
            // Sign-in needs this order: start, then emailCode, then emailSignIn with the recorded
            // code; signedIn follows, before the root is shown.
            val start = app.account.start()
            app.account.emailCode("viewer@example.com")
            app.account.emailSignIn(start, "viewer@example.com", mailed.getValue("viewer@example.com"), mapOf("terms" to "3"))
            app.signedIn()
        }
        setContent { AppRoot(app) }
        return app
    }

    /**
     * Matching both the text and a click action avoids picking a plain label with the same words.
     */
    private fun ComposeUiTest.click(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

    private fun ComposeUiTest.waitForNote(text: String) = waitUntil(timeoutMillis = 10_000) {
        // The unmerged tree is searched so that a tag on a node merged into its parent can still
        // be found.
        onAllNodes(hasTestTag("dialog-note") and hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @AfterTest
    fun close() {
        app?.let { main { it.quit() } }
        scope.cancel()
        account.stop()
        provider.server.stop()
    }

    @Test
    fun theSharingSwitchIsKeptAndANewConnectionEndsInItsPlusAnswer() = runComposeUiTest {
        val app = open()
        val portal = SourceConfig.Stalker(PortalConfig("${provider.base}/c/", "00:1A:79:12:34:56"))
        // savePlaylist returns null when the playlist is saved.
        assertNull(main { app.savePlaylist(null, "Portal", portal, 0, 0) })
        val id = app.account.saved!!.playlists.single().id
        // Setting editingPlaylist to the new playlist's id opens its editor.
        main { app.editingPlaylist = id }

        click(w.dialogs.sharePortalSession)
        // The click counts as done only once the account itself reports sharing on.
        waitUntil(timeoutMillis = 10_000) { runBlocking { app.account.portalSessionSharing(id) } == true }
        // Opened again, the switch reads the account's answer: on, so clicking it turns it off.
        main { app.editingPlaylist = null }
        waitForIdle()
        main { app.editingPlaylist = id }
        waitUntil(timeoutMillis = 10_000) {
            // The click action's label names what a click would do, so Turn off means the switch
            // reads on.
            onNode(hasText(w.dialogs.sharePortalSession) and hasClickAction()).fetchSemanticsNode().config[SemanticsActions.OnClick].label == "Turn off"
        }

        onNodeWithTag("connection-first").performScrollTo().performTextInput("00:1A:79:65:43:21")
        // Below the fold of the editor's scrolling fields, so clicked by its action.
        onNode(hasText(w.dialogs.addConnection) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // A free account gets the Plus note, and no extra connection is stored.
        waitForNote("More connections come with Plus.")
        assertTrue(app.account.storedConnections(app.account.saved!!.playlists.single().id)!!.extras.isEmpty())
    }

    @Test
    fun theCrashCardOfAFreeAccountSaysReportsComeWithPlus() = runComposeUiTest {
        val app = open()
        // Setting lastCrash brings up the crash card.
        main { app.lastCrash = Crashes.Crash("It stopped.") }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(w.playlists.reportsComeWithPlus)).fetchSemanticsNodes().isNotEmpty() }
        // A free account gets no button for sending a report.
        assertTrue(onAllNodes(hasText(w.playlists.sendAReport)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun anOfferPutOffWithLaterComesBackOnACheck() = runComposeUiTest {
        val app = open()
        // The app checks for updates by itself after opening, so the offer may take up to 20
        // seconds to appear.
        waitUntil(timeoutMillis = 20_000) { app.updates.offer != null }
        click(w.common.later)
        waitForIdle()
        assertNull(app.updates.offer)
        // checkForUpdates brings back the offer that Later put off.
        main { checkForUpdates(app) }
        assertNotNull(app.updates.offer)
    }
}
