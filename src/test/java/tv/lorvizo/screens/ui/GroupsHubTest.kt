/*
 * Checks how movie groups are shown: the adult movie group kept off Movies and behind the parental
 * PIN, a hidden group left off Home, and the Movies pill of Manage groups toggling and renaming
 * groups. open points --account at AccountStub, loads the playlist and waits until both the
 * channels and the VOD categories are in. It then runs the optional before step on Main, and only
 * after that sets AppRoot, so marks made in before are in place for the first frame. Group ids are
 * looked up by title through movieGroup.
 */
package tv.lorvizo.screens.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import tv.lorvizo.screens.Launch
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.openApp
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind
import tv.lorvizo.stubs.AccountStub
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/**
 * Movie groups with the adult hub on (as it starts) and a parental PIN, hidden groups on Home, and
 * Manage groups' Movies pill, on the state main builds with the provider stand-in's M3U playlist.
 */
@OptIn(ExperimentalTestApi::class)
class GroupsHubTest {
    private val provider = ProviderStub(0)
    private val dir = Files.createTempDirectory("groups-hub").toFile()
    private val account = AccountStub(0, File(dir, "account"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Null until open runs, so close quits only a state that was created.
     */
    private var app: AppState? = null

    /**
     * Returns nothing; it only runs state changes on Main.
     */
    private fun main(block: () -> Unit) = runBlocking(Dispatchers.Main) { block() }

    /** The state with the playlist loaded and its root on screen; [before] runs before the root shows. */
    private fun ComposeUiTest.open(before: (AppState) -> Unit = {}): AppState {
        val app = runBlocking(Dispatchers.Main) {
            openApp(Launch(listOf("--account", account.base)) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs"))
        }.also { app = it }
        runBlocking(Dispatchers.Main) { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        // vodCategories is awaited as well as Ready, because movieGroup reads it and the tests
        // need the movie groups listed.
        waitUntil(timeoutMillis = 20_000) { app.catalog.state.value is Catalog.State.Ready && app.catalog.vodCategories.value.isNotEmpty() }
        // before runs after loading and before setContent, so its changes are made without any
        // composition watching.
        main { before(app) }
        setContent { AppRoot(app) }
        return app
    }

    /**
     * Maps a group title to its id; first throws if no category has that title.
     */
    private fun AppState.movieGroup(title: String) = catalog.vodCategories.value.first { it.title == title }.id

    private fun ComposeUiTest.shows(node: SemanticsMatcher) = onAllNodes(node).fetchSemanticsNodes().isNotEmpty()

    /**
     * A single poll must find every matcher at once; a timeout after ten seconds fails the test.
     */
    private fun ComposeUiTest.waitFor(vararg nodes: SemanticsMatcher) =
        waitUntil(timeoutMillis = 10_000) { nodes.all { shows(it) } }

    private fun ComposeUiTest.click(node: SemanticsMatcher) {
        waitFor(node)
        // [0] takes the first match when several nodes carry the same text.
        onAllNodes(node)[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
    }

    /** Manage groups with its Movies pill chosen. */
    private fun ComposeUiTest.manageMovieGroups() {
        click(hasTestTag("page-Settings"))
        // managingGroups is set directly once Settings is showing. The next click leaves out the
        // side menu's page-Movies item, which also says Movies, so only the pill matches.
        main { app!!.managingGroups = true }
        click(hasText("Movies") and hasClickAction() and !hasTestTag("page-Movies"))
    }

    @AfterTest
    fun close() {
        app?.let { runBlocking(Dispatchers.Main) { it.quit() } }
        scope.cancel()
        account.stop()
        provider.server.stop()
    }

    @Test
    fun anAdultMovieGroupIsOffTheMoviesPageAndBehindThePinWithTheHubOn() = runComposeUiTest {
        val app = open()
        // The test requires parental.set to return null, and the same PIN is typed later to open
        // the hub.
        runBlocking(Dispatchers.Main) { assertNull(app.parental.set("1234", null)) }
        click(hasTestTag("page-Movies"))
        // DRAMA and Comedy: the stand-in's third movie group is its adult one.
        waitFor(hasText(w.library.groupsCount(2, "2")) and hasAnyAncestor(hasTestTag("groups-vod-Movie")))

        // The adult page asks for a PIN named after hubName, and page stays elsewhere until the
        // PIN is accepted.
        click(hasTestTag("page-Adult"))
        waitFor(hasText(w.common.pinFor(app.hubName)))
        assertNotEquals(Page.Adult, app.page)
        // The PIN set above, pressed as keys and then Enter, opens the Adult page.
        onRoot().performKeyInput { for (k in listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Enter)) pressKey(k) }
        waitUntil(timeoutMillis = 10_000) { app.page == Page.Adult }
    }

    @Test
    fun aHiddenMovieGroupIsOffHome() = runComposeUiTest {
        // before marks DRAMA hidden through markVodGroup, whose lambda returns a changed copy of
        // that group's marks.
        open { it.markVodGroup(VodKind.Movie, it.movieGroup("Movies: DRAMA")) { m -> m.copy(hidden = true) } }
        click(hasTestTag("page-Home"))
        // Limits matches to the Home row tagged home.newestMovies.
        val newest = hasAnyAncestor(hasTestTag("home.newestMovies"))
        // The next group with titles takes the row.
        waitFor(hasText("Movies: Comedy", substring = true) and newest, hasContentDescription("Lost Luggage") and newest)
        // Neither DRAMA's title nor the Paper Cities poster, found by content description, appears
        // anywhere.
        assertTrue(!shows(hasText("Movies: DRAMA", substring = true)) && !shows(hasContentDescription("Paper Cities")))
    }

    @Test
    fun manageGroupsMoviesPillListsTheMovieGroups() = runComposeUiTest {
        val app = open()
        manageMovieGroups()
        // Switching its row off hides the group for everyone.
        click(hasText("Movies: DRAMA") and hasClickAction())
        // vodMarks maps each group id to its marks, and hidden is true after the row is clicked.
        assertTrue(app.vodMarks(VodKind.Movie)[app.movieGroup("Movies: DRAMA")]?.hidden == true)
        // NEWS, a live group, is absent because the pill lists only movie groups.
        assertTrue(!shows(hasText("NEWS")))
    }

    @Test
    fun returnSavesTheRenamePrompt() = runComposeUiTest {
        val app = open()
        manageMovieGroups()
        // The first row is the source's first group, DRAMA.
        click(hasText(w.common.rename) and hasClickAction())
        // The rename prompt's field is the only node with a set-text action, which is what onNode
        // requires.
        waitFor(hasSetTextAction())
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("Stories")
        // Enter is sent to the field itself, and it both saves the name and closes the prompt.
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitForIdle()
        // The new name is stored as a mark on DRAMA; the category is still found under its source
        // title.
        assertEquals("Stories", app.vodMarks(VodKind.Movie)[app.movieGroup("Movies: DRAMA")]?.name)
        // No set-text node remains once the prompt has closed.
        assertTrue(!shows(hasSetTextAction()))
    }
}
