package tv.lorvizo.screens.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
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
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.TableTab
import tv.lorvizo.stubs.AccountStub
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/**
 * Sports on the state main builds, started signed out and signed in to the account stand-in
 * during the session, with the provider stand-in's M3U playlist: the motorsport and fights tabs,
 * Home's cards, the leagues' names and scores hidden from the game menu.
 */
@OptIn(ExperimentalTestApi::class)
class SportsTabsTest {
    private val provider = ProviderStub(0)
    private val dir = Files.createTempDirectory("sports").toFile()
    private val mailed = ConcurrentHashMap<String, String>()
    private val account = AccountStub(0, File(dir, "account"), mailCode = { email, code -> mailed[email] = code })
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var app: AppState? = null

    /** The window's root and its start-up jobs with the playlist, then signed in. */
    private fun ComposeUiTest.signedIn(): AppState {
        val app = runBlocking(Dispatchers.Main) {
            openApp(Launch(listOf("--account", account.base)) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs"))
        }.also { app = it }
        runBlocking(Dispatchers.Main) { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        setContent { AppRoot(app); StartUpJobs(app, null) }
        waitUntil(timeoutMillis = 20_000) { app.catalog.state.value is Catalog.State.Ready }
        runBlocking(Dispatchers.Main) {
            val start = app.account.start()
            app.account.emailCode("fan@example.com")
            app.account.emailSignIn(start, "fan@example.com", mailed.getValue("fan@example.com"), emptyMap())
            app.signedIn()
        }
        return app
    }

    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.waitFor(vararg texts: String) = waitUntil(timeoutMillis = 20_000) { texts.all { shows(it) } }

    /** Clicks the button that says [text] alone. */
    private fun ComposeUiTest.click(text: String) {
        val button = hasText(text) and hasClickAction()
        waitUntil(timeoutMillis = 20_000) { onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(button)[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
    }

    /** Right-clicks the stand-in's live game, City v United, for its menu. */
    private fun ComposeUiTest.gameMenu() {
        waitFor("City v United")
        waitForIdle()
        onAllNodes(hasText("City v United"))[0].performMouseInput { rightClick() }
        waitForIdle()
    }

    private fun ComposeUiTest.sports(app: AppState) {
        runBlocking(Dispatchers.Main) { app.open(Page.Sports) }
        waitForIdle()
    }

    @AfterTest
    fun close() {
        app?.let { runBlocking(Dispatchers.Main) { it.quit() } }
        scope.cancel()
        account.stop()
        provider.server.stop()
    }

    @Test
    fun theTabsShowTheWeekendPodiumStandingsAndFightCard() = runComposeUiTest {
        sports(signedIn())
        click(w.library.motorsport)
        // The next weekend, and the last round's podium.
        waitFor("Harbour Grand Prix", "Lake Grand Prix", "Ada Marsh", "Cleo Park")
        click(w.library.standings)
        // The leader's points, and the gap to them.
        waitFor("156", "\u221213", "Dev Rana")
        click(w.common.back)
        click(w.library.fights)
        waitFor("Apex Fight Night 12")
        click(w.library.boutTitle("Rafa Lima", "Tom Keane"))
        // The tale of the tape.
        waitFor(w.library.fighterDetails, "21-3-0", "18-2-0")
    }

    @Test
    fun homeShowsTheFollowedSeriesAndCardAndOpensTheirTab() = runComposeUiTest {
        val app = signedIn()
        sports(app)
        // Followed from their tabs.
        click(w.library.motorsport)
        click(w.library.followTeam("Formula Apex"))
        click(w.library.fights)
        click(w.library.followTeam("Apex Fighting"))
        runBlocking(Dispatchers.Main) { app.open(Page.Home) }
        waitFor("Harbour Grand Prix", "Apex Fight Night 12")
        onAllNodes(hasText("Apex Fight Night 12") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
        assertEquals(Page.Sports to 2, app.page to app.sportsTabIndex)
    }

    @Test
    fun leagueHeadingsReadTheirNamesOnceSignedIn() = runComposeUiTest {
        val app = signedIn()
        sports(app)
        // City v United is a North League game of the scores feed; once it has its score, its menu says the league.
        waitUntil(timeoutMillis = 20_000) { app.sports().all.any { it.score != null } }
        gameMenu()
        waitFor("North League")
    }

    @Test
    fun theGameMenuHidesEveryScoreAndShowsThemAgain() = runComposeUiTest {
        val app = signedIn()
        sports(app)
        waitUntil(timeoutMillis = 20_000) { app.sports().all.any { it.score != null } }
        val score = app.sports().all.firstNotNullOf { it.score }
        waitFor(score)
        gameMenu()
        click(w.library.hideAllScores)
        waitUntil(timeoutMillis = 10_000) { !shows(score) }
        gameMenu()
        click(w.library.showAllScores)
        waitFor(score)
    }

    @Test
    fun theGameMenuStaysOpenWhileItsGameMovesToAnotherGroup() = runComposeUiTest {
        val app = signedIn()
        sports(app)
        waitUntil(timeoutMillis = 20_000) { app.sports().all.any { it.score != null } }
        val game = app.sports().all.first { it.score != null }
        gameMenu()
        // Followed from elsewhere (another device, say): the game leaves its league's group for the team's.
        runBlocking(Dispatchers.Main) { app.library.followSports(SportsFollow.team(game.sides[0], game), true) }
        waitUntil(timeoutMillis = 20_000) { app.sports().board.sections[0].groups[0].following }
        waitForIdle()
        click(w.library.hideAllScores)
    }

    @Test
    fun aTableShowsTwoEqualRows() = runComposeUiTest {
        val row = Triple("1", "Ada Marsh", "25")
        setContent { SportsTableView(w.library.standings, listOf(TableTab(w.library.standings, listOf(row, row)))) {} }
        waitFor("Ada Marsh")
    }
}
