/*
 * Exercises the dialogs that AppRoot shows: the playlist editor behind the terms prompt, email
 * sign-in with a mailed code, and the PIN prompt of a locked group. Each state is opened with
 * --account pointing at AccountStub. open both builds the state and sets AppRoot as the content,
 * so each test calls it once inside runComposeUiTest. Every opened state is recorded and quit in
 * close. The stub's mailCode callback fills mailed, which is how the sign-in test learns the right
 * code without reading the screen.
 */
package tv.lorvizo.screens.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import tv.lorvizo.account.ParentalRules
import tv.lorvizo.screens.Launch
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.openApp
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.stubs.AccountStub
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/** The dialogs over the window's root, on the state main builds, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class DialogsTest {
    private val provider = ProviderStub(0)
    private val dir = Files.createTempDirectory("dialogs").toFile()
    /**
     * mailCode records each sent code under its address; a later send to the same address replaces
     * the earlier code.
     */
    private val mailed = ConcurrentHashMap<String, String>()
    private val account = AccountStub(0, File(dir, "account"), mailCode = { email, code -> mailed[email] = code })
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Every state that open returns is kept here, so close can quit each one even when a test
     * fails partway through.
     */
    private val opened = mutableListOf<AppState>()

    /**
     * setContent may be called only once per ComposeUiTest, so open can be called at most once in
     * a test.
     */
    private fun ComposeUiTest.open(): AppState = runBlocking(Dispatchers.Main) {
        openApp(Launch(listOf("--account", account.base)) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs"))
    }.also { opened += it; setContent { AppRoot(it) } }

    /**
     * Unlike the helpers in the other test classes, this one returns nothing; it only runs state
     * changes on Main.
     */
    private fun main(block: () -> Unit) = runBlocking(Dispatchers.Main) { block() }

    /** Clicks the button that says [text] and nothing else (a dialog's panel holds its title too). */
    private fun ComposeUiTest.click(text: String) = onNode(
        SemanticsMatcher("button $text") { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text) } and hasClickAction(),
    ).performClick()

    /**
     * useUnmergedTree lets the tag match an inner node whose text would otherwise be merged into a
     * parent. When text is given, the tagged node itself must hold that text.
     */
    private fun ComposeUiTest.shows(tag: String, text: String? = null) =
        onAllNodes(if (text == null) hasTestTag(tag) else hasTestTag(tag) and hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * JUnit runs this even after a failed test, so opened states, the scope and both servers are
     * released every time.
     */
    @AfterTest
    fun close() {
        opened.forEach { app -> runBlocking(Dispatchers.Main) { app.quit() } }
        scope.cancel()
        account.stop()
        provider.server.stop()
    }

    @Test
    fun aPlaylistIsAddedInTheEditorOnlyWithAnAddress() = runComposeUiTest {
        val app = open()
        // Signed out with the terms unread, a new playlist asks for them first.
        main { app.newPlaylist() }
        // Accepting the terms leads into the editor; only the name is filled before the first
        // save.
        click(w.dialogs.iAccept)
        onNodeWithTag("playlist-name").performTextInput("Stand-in")
        click(w.dialogs.save)
        waitForIdle()
        // A save without an address keeps the editor open on "new", adds no playlist and shows a
        // note that names the address as needed.
        assertTrue(shows("dialog-note", w.dialogs.needed(w.dialogs.address)))
        assertEquals("new", app.editingPlaylist)
        assertTrue(app.playlists.isEmpty())

        onNodeWithTag("playlist-address").performTextInput("${provider.base}/playlist.m3u")
        click(w.dialogs.save)
        // editingPlaylist becomes null when the editor closes, and the catalog finishes loading
        // after that, so the second wait is separate and longer.
        waitUntil(timeoutMillis = 10_000) { app.editingPlaylist == null }
        waitUntil(timeoutMillis = 20_000) { app.catalog.state.value is Catalog.State.Ready }
        assertEquals("Stand-in", app.current?.name)
        assertEquals("${provider.base}/playlist.m3u", app.current?.config?.url)
    }

    @Test
    fun emailSignInRefusesAWrongCodeThenTakesTheRightOne() = runComposeUiTest {
        val app = open()
        // Setting signingIn directly opens the sign-in dialog. The email field and the user-code
        // part must both be shown before the test types.
        main { app.signingIn = true }
        waitUntil(timeoutMillis = 10_000) { shows("signin-email") && shows("signin-user-code") }
        onNodeWithTag("signin-email").performTextInput("viewer@example.com")
        click(w.dialogs.sendCode)
        waitUntil(timeoutMillis = 10_000) { shows("signin-code") }
        // getValue throws if no code was mailed, so this line also checks that Send code reached
        // the account server.
        val right = mailed.getValue("viewer@example.com")

        // Picks a code that is certain to differ from the mailed one: 111111 when the right code
        // is 000000, and 000000 otherwise.
        onNodeWithTag("signin-code").performTextInput(if (right == "000000") "111111" else "000000")
        click(w.dialogs.signIn)
        // A refused code shows a note and leaves the dialog open, and the account stays signed
        // out.
        waitUntil(timeoutMillis = 10_000) { shows("dialog-note") }
        assertFalse(app.account.signedIn)
        assertTrue(app.signingIn)

        // The field is cleared first so the wrong digits are not left in front of the right ones.
        onNodeWithTag("signin-code").performTextClearance()
        onNodeWithTag("signin-code").performTextInput(right)
        click(w.dialogs.signIn)
        // Success both signs in and closes the dialog. Waiting on both conditions keeps me from
        // being read before sign-in completes.
        waitUntil(timeoutMillis = 10_000) { app.account.signedIn && !app.signingIn }
        assertEquals("viewer@example.com", app.account.me?.email)
    }

    @Test
    fun aLockedGroupOpensOnlyAfterItsPin() = runComposeUiTest {
        val app = open()
        main { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        waitUntil(timeoutMillis = 20_000) { app.catalog.state.value is Catalog.State.Ready }
        // The test requires parental.set to return null, so a failed PIN setup fails here rather
        // than at the prompt.
        runBlocking(Dispatchers.Main) { assertNull(app.parental.set("1234", null)) }
        val sports = app.groupEntries().first { it.title == "Sports" }
        // Locking and then choosing in one Main block means choosing a locked group raises the PIN
        // prompt, and groupId stays on the previous group.
        main { app.setGroupLocked(sports.id, true); app.chooseGroup(sports) }
        waitForIdle()
        onNodeWithText(w.common.pinFor("Sports")).assertExists()
        assertNotEquals(sports.id, app.groupId)

        // A wrong PIN, typed with the keys, leaves the group shut and says so.
        onRoot().performKeyInput { for (k in listOf(Key.Zero, Key.Zero, Key.Zero, Key.Zero, Key.Enter)) pressKey(k) }
        // ParentalRules.WRONG is the text shown after a refused PIN.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(ParentalRules.WRONG)).fetchSemanticsNodes().isNotEmpty() }
        assertNotEquals(sports.id, app.groupId)

        // The keys go to the root rather than to a text field, and the prompt reads the digits and
        // Enter from them.
        onRoot().performKeyInput { for (k in listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Enter)) pressKey(k) }
        // askPin becomes null once the prompt closes, and the Sports group is then the chosen one.
        waitUntil(timeoutMillis = 10_000) { app.askPin == null }
        assertEquals(sports.id, app.groupId)
    }
}
