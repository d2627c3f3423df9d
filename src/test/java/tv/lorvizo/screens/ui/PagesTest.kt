package tv.lorvizo.screens.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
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
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/**
 * The pages of the side menu, opened on the state main builds, signed out, with the provider
 * stand-in's M3U playlist: each shows what the playlist gives it.
 */
@OptIn(ExperimentalTestApi::class)
class PagesTest {
    private val provider = ProviderStub(0)
    private val dir = Files.createTempDirectory("pages").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var app: AppState? = null

    /** The state with the playlist loaded, its root on screen and [page] opened from the side menu. */
    private fun ComposeUiTest.open(page: Page): AppState {
        val app = runBlocking(Dispatchers.Main) {
            openApp(Launch(emptyList()) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs"))
        }.also { app = it }
        runBlocking(Dispatchers.Main) { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        setContent { AppRoot(app) }
        waitUntil(timeoutMillis = 20_000) { app.catalog.state.value is Catalog.State.Ready }
        click(hasTestTag("page-${page.name}"))
        assertEquals(page, app.page)
        return app
    }

    private fun ComposeUiTest.shows(node: SemanticsMatcher) = onAllNodes(node).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.waitFor(vararg nodes: SemanticsMatcher) =
        waitUntil(timeoutMillis = 10_000) { nodes.all { shows(it) } }

    private fun ComposeUiTest.click(node: SemanticsMatcher) {
        waitFor(node)
        onAllNodes(node)[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
    }

    @AfterTest
    fun close() {
        app?.let { runBlocking(Dispatchers.Main) { it.quit() } }
        scope.cancel()
        provider.server.stop()
    }

    @Test
    fun homeShowsThePlaylistsChannelsOnNow() = runComposeUiTest {
        open(Page.Home)
        val onNow = hasAnyAncestor(hasTestTag("home.starter-on-now"))
        // One tile per channel with something on now, whatever group it is in.
        waitFor(*listOf("Lorvizo News", "World News HD", "Sport One", "Music Box").map { hasText(it, substring = true) and onNow }.toTypedArray())
        // A channel the guide has nothing for is left out.
        assertTrue(!shows(hasText("Kids Fun", substring = true) and onNow))
    }

    @Test
    fun homeOnScreenWhileThePlaylistLoadsShowsItsChannelsOnNow() = runComposeUiTest {
        val app = runBlocking(Dispatchers.Main) {
            openApp(Launch(emptyList()) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs"))
        }.also { app = it }
        // Home shows from the start, as at launch: the channels land while it is on screen, the guide after them.
        runBlocking(Dispatchers.Main) { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in"); app.page = Page.Home }
        setContent { AppRoot(app) }
        val onNow = hasAnyAncestor(hasTestTag("home.starter-on-now"))
        waitFor(*listOf("Lorvizo News", "World News HD", "Sport One", "Music Box").map { hasText(it, substring = true) and onNow }.toTypedArray())
    }

    @Test
    fun moviesListsEachCategorysTitlesButTheAdultOne() = runComposeUiTest {
        open(Page.Movies)
        waitFor(hasText("Movies: DRAMA"), hasText("Movies: Comedy"), hasContentDescription("Paper Cities"), hasContentDescription("Weekend Plans"))
        // The adult category loads for the hub alone.
        assertTrue(!shows(hasText("Movies: After Hours 18+")) && !shows(hasContentDescription("Midnight Lounge")))
        // A right-click on a title in its row opens the title's menu.
        onAllNodes(hasContentDescription("Weekend Plans")).let { it[it.fetchSemanticsNodes().size - 1] }.performMouseInput { rightClick() }
        waitFor(hasText(w.library.addToMyList))
    }

    @Test
    fun seriesListsEachCategorysShows() = runComposeUiTest {
        open(Page.Series)
        waitFor(hasText("Series: CRIME"), hasText("Series: Documentary"), hasContentDescription("Harbour Police"), hasContentDescription("Wild Coasts"))
    }

    @Test
    fun sportsListsTheGamesOfTheGuide() = runComposeUiTest {
        open(Page.Sports)
        // "Football: City v United" on Sport One, read as a game.
        waitFor(hasText("City v United"), hasText("Sport One"))
    }

    @Test
    fun theAdultHubHoldsTheAdultCategory() = runComposeUiTest {
        open(Page.Adult)
        // Its Movies tab, not the side menu's page.
        click(hasText("Movies") and hasClickAction() and !hasTestTag("page-Movies"))
        waitFor(hasText("Movies: After Hours 18+"), hasText("Midnight Lounge"))
    }
}
