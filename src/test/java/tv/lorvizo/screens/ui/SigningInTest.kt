/*
 * Covers the account flows of an AppState opened with --account pointing at an AccountStub. The
 * stub's mailCode hook stores each mailed code in a map, so signIn can read a code back. Most
 * tests sign in through the account API on Main, then act through the rendered AppRoot or the
 * AppState fields. They poll with waitUntil until the state or the screen catches up, and close()
 * quits the app, cancels the scope and stops the stub.
 */
package tv.lorvizo.screens.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.screens.Launch
import tv.lorvizo.screens.openApp
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.stubs.AccountStub
import tv.lorvizo.words.w

/** Signing in and out, switching profiles and family help, on the state main builds, against the account stand-in. */
@OptIn(ExperimentalTestApi::class)
class SigningInTest {
    private val dir = Files.createTempDirectory("signing-in").toFile()
    /**
     * Filled by the stub's mailCode hook and read by signIn, keyed by e-mail address, where a
     * later code for the same address replaces the earlier one.
     */
    private val mailed = ConcurrentHashMap<String, String>()
    private val account = AccountStub(0, File(dir, "account"), mailCode = { email, code -> mailed[email] = code })
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var app: AppState? = null

    /**
     * Opens the app against the stub's base, records it for close(), and puts AppRoot on screen.
     */
    private fun ComposeUiTest.open(): AppState = runBlocking(Dispatchers.Main) {
        openApp(Launch(listOf("--account", account.base)) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs"))
    }.also { app = it; setContent { AppRoot(it) } }

    /**
     * Takes a suspend block, so the account calls can run on Main and hand back their result.
     */
    private fun <T> main(block: suspend () -> T): T = runBlocking(Dispatchers.Main) { block() }

    /** Signs [app] in by an e-mail code, as the sign-in sheet's e-mail part does. */
    private suspend fun signIn(app: AppState) {
        // The order matters: the code is requested after start(), and the mailed code is read back
        // for emailSignIn. getValue throws if no code was mailed, and signedIn() runs last.
        val start = app.account.start()
        app.account.emailCode(EMAIL)
        app.account.emailSignIn(start, EMAIL, mailed.getValue(EMAIL), emptyMap())
        app.signedIn()
    }

    /**
     * Matches a node whose Text is exactly [text] and nothing else, and that is clickable. onNode
     * fails if no node or more than one node matches.
     */
    private fun ComposeUiTest.click(text: String) = onNode(
        SemanticsMatcher("button $text") { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text) } and hasClickAction(),
    ).performClick()

    /**
     * Searches the unmerged tree, so text inside merged nodes such as buttons still counts.
     */
    private fun ComposeUiTest.shows(matcher: SemanticsMatcher) = onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Opens Settings' Profiles section by setting state rather than by clicking through the menu.
     */
    private fun openProfiles(app: AppState) = main { app.page = Page.Settings; app.settingsSection = SettingsSection.Profiles.name }

    @AfterTest
    fun close() {
        app?.let { runBlocking(Dispatchers.Main) { it.quit() } }
        scope.cancel()
        account.stop()
    }

    @Test
    fun theDeviceCodeSignsInAndLandsOnTheAccountsProfiles() = runComposeUiTest {
        val app = open()
        // The account's one profile has a PIN, set from an earlier time on this screen.
        main { signIn(app); app.account.updateProfile(app.account.profileId, buildJsonObject { put("pin", "1234") }); app.account.signOut() }
        assertFalse(app.account.signedIn)

        // Setting signingIn brings up the sheet, and the user-code tag shows once a pending code
        // exists.
        main { app.signingIn = true }
        waitUntil(timeoutMillis = 10_000) { shows(hasTestTag("signin-user-code")) }
        // POSTs the pending user code and the e-mail to the stub's /pair endpoint, approving the
        // device from outside the app. A 200 status is expected.
        val approve = HttpRequest.newBuilder(URI("${account.base}/pair"))
            .POST(HttpRequest.BodyPublishers.ofString("code=${app.account.pending!!.userCode}&email=$EMAIL")).build()
        assertEquals(200, HttpClient.newHttpClient().send(approve, HttpResponse.BodyHandlers.discarding()).statusCode())

        // signedIn() ran: the note, the account's profile known, and who's watching asked for it.
        waitUntil(timeoutMillis = 20_000) { app.whosWatching }
        assertEquals(w.app.signedIn, app.note)
        assertEquals(listOf("Viewer"), app.account.saved?.profiles?.map { it.name })
        waitUntil(timeoutMillis = 5_000) { shows(hasText(w.account.whosWatchingTitle)) }
    }

    @Test
    fun signOutInProfilesSignsOut() = runComposeUiTest {
        val app = open()
        main { signIn(app) }
        openProfiles(app)
        click(w.account.signOut)
        waitUntil(timeoutMillis = 10_000) { !app.account.signedIn }
        waitUntil(timeoutMillis = 5_000) { shows(hasText(w.playlist.signInToStart)) }
    }

    @Test
    fun aSyncThatSigningOutCutsShortLeavesItsCallerGoingOn() = runComposeUiTest {
        val app = open()
        // A first sync completes before the sign-out race is staged.
        main { signIn(app); app.account.sync() }
        // As in the minute's loop: the server has answered the sync's first call, and the sign-out begins before the sync reads it.
        val sync = main { scope.launch(start = CoroutineStart.UNDISPATCHED) { app.account.sync() }.also { Thread.sleep(500); app.account.signOut(); it.join() } }
        // The sign-out must not cancel the sync's job.
        assertFalse(sync.isCancelled)
        assertFalse(app.account.signedIn)
    }

    @Test
    fun anotherProfileIsChosenFromProfiles() = runComposeUiTest {
        val app = open()
        // createProfile returns the new profile, whose id is checked after it is picked.
        val kid = main { signIn(app); app.account.createProfile("Kit", "green", kids = true) }
        openProfiles(app)
        click(w.account.whosWatchingTitle)
        waitUntil(timeoutMillis = 5_000) { app.whosWatching }
        // The kids profile's button reads its name followed by the kids mark.
        onNode(hasText("Kit ${w.library.kidsMark}") and hasClickAction()).performClick()
        waitUntil(timeoutMillis = 10_000) { app.account.profileId == kid.id && !app.whosWatching }
    }

    @Test
    fun familyHelpMakesACodeWithAKidsProfileAndNoParentalPin() = runComposeUiTest {
        val app = open()
        // Calling openFamilyHelp with failed = true opens the sheet on its "choose" step.
        main { signIn(app); app.account.createProfile("Kit", "green", kids = true); app.openFamilyHelp(failed = true) }
        assertEquals("choose", app.familyHelpSheet)
        click(w.dialogs.makeCode)
        waitUntil(timeoutMillis = 10_000) { shows(hasTestTag("help-code")) }
    }

    @Test
    fun aChangeLeavesWhenTheWindowGoesAway() = runComposeUiTest {
        val app = open()
        main { signIn(app) }
        // Changing a preference while signed in queues a change in the store, which the next
        // assert confirms.
        main { app.prefs.liveAsGuide = false }
        assertTrue(main { app.store.pending() }.isNotEmpty())
        // wentAway has to send the queued change; the 5 s wait is shorter than the minute's sync.
        main { app.wentAway() }
        // Long before the minute's sync.
        waitUntil(timeoutMillis = 5_000) { main { app.store.pending() }.isEmpty() }
    }

    private companion object {
        /**
         * The one address used both for the mailed code and for the device pairing.
         */
        const val EMAIL = "viewer@example.com"
    }
}
