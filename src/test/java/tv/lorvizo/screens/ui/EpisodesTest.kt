package tv.lorvizo.screens.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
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
import tv.lorvizo.source.VodItem
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/** Movies and series on the state main builds, with the provider stand-in's M3U playlist and its series. */
@OptIn(ExperimentalTestApi::class)
class EpisodesTest {
    private val provider = ProviderStub(0)
    private val dir = Files.createTempDirectory("episodes").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Null until open runs, so close has nothing to quit when a test fails before that.
     */
    private var app: AppState? = null

    /**
     * The block is suspend, unlike the helpers in the other test classes, so it can await catalog
     * and source calls and return their results.
     */
    private fun <T> main(block: suspend () -> T): T = runBlocking(Dispatchers.Main) { block() }

    /** The state with the playlist loaded and its root on screen. */
    private fun ComposeUiTest.open(): AppState {
        // The field is assigned here so close quits this state.
        val app = main { openApp(Launch(emptyList()) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs")) }
            .also { app = it }
        main { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        setContent { AppRoot(app) }
        // AppRoot is set before the wait, so the screen follows the catalog while it loads.
        waitUntil(timeoutMillis = 20_000) { app.catalog.state.value is Catalog.State.Ready }
        return app
    }

    /**
     * Takes the first hit of searchVod; first throws when the search finds nothing.
     */
    private fun AppState.title(name: String): VodItem = main { catalog.searchVod(name) }.first().item

    private fun ComposeUiTest.click(node: SemanticsMatcher) {
        // Any number of matches passes the wait; the click below picks the last one.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        // The last is the one on top: a panel's over the page's.
        onAllNodes(node).onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
    }

    /** The episode queued to play next in the series, as "S1 E3". */
    private fun AppState.upNext(series: VodItem) = library.episodePlaces(series).firstOrNull { it.waiting }?.let { "S${it.season} E${it.episode}" }

    @AfterTest
    fun close() {
        // Quits only a state that open created.
        app?.let { main { it.quit() } }
        scope.cancel()
        provider.server.stop()
    }

    @Test
    fun anEpisodePlays() = runComposeUiTest {
        val app = open()
        val series = app.title("Harbour Police")
        val source = app.catalog.source!!
        val season = main { source.seasons(series) }.first()
        // Destructuring takes the first three episodes and throws if the season has fewer. The
        // second episode plays with the third queued after it.
        val (_, second, third) = main { source.episodes(series, season) }
        main { app.playEpisode(series, season, second, listOf(third)) }
        assertEquals(second, app.watching?.episode)
    }

    @Test
    fun upToAnEpisodeQueuesTheNextOne() = runComposeUiTest {
        val app = open()
        val series = app.title("Harbour Police")
        main { app.openTitle(series) }
        click(hasText(w.library.whereImUpTo) and hasClickAction())
        click(hasText(w.library.imUpTo) and hasClickAction())
        click(hasText("Season 1") and hasClickAction())
        click(hasText(w.library.episodeNumber(2)) and hasClickAction())
        // Reaching episode 2 queues the episode after it, so upNext reads "S1 E3".
        waitUntil(timeoutMillis = 10_000) { app.upNext(series) == "S1 E3" }
    }

    @Test
    fun backLeavesATitleAfterASideMenuTrip() = runComposeUiTest {
        val app = open()
        // Movies is opened first so that the title opens on the Movies page's route.
        click(hasTestTag("page-Movies"))
        val movie = app.title("Paper Cities")
        main { app.openTitle(movie) }
        click(hasTestTag("page-Home"))
        click(hasTestTag("page-Movies"))
        // A trip to Home and back keeps the Details route on Movies.
        assertTrue(app.routeOf(Page.Movies) is VodRoute.Details)
        // goBack returns true when it handled Back, here by closing Details, after which the
        // Movies route is null.
        assertTrue(main { app.goBack() })
        assertNull(app.routeOf(Page.Movies))
    }

    @Test
    fun markingAnEpisodeWatchedQueuesTheNext() = runComposeUiTest {
        val app = open()
        val series = app.title("Harbour Police")
        val source = app.catalog.source!!
        val season = main { source.seasons(series) }.first()
        // The first episode is marked watched, so the queue moves to the one after it, "S1 E2".
        main { markWatched(app, series, season, source.episodes(series, season).first()) }
        waitUntil(timeoutMillis = 10_000) { app.upNext(series) == "S1 E2" }
    }

    @Test
    fun searchListsWhatIsOnNowUnderOnNow() = runComposeUiTest {
        val app = open()
        // Music Box's two programmes take turns, so one of them is always on.
        val music = (app.catalog.state.value as Catalog.State.Ready).channels.first { it.name == "Music Box" }
        // The first value of nowNext stays null until a programme that is on now is known for the
        // channel.
        waitUntil(timeoutMillis = 10_000) { app.catalog.nowNext(music.id).first != null }
        val on = app.catalog.nowNext(music.id).first!!.title
        // The query is set before Search opens, so the page shows results for the current
        // programme's title at once.
        main { app.query = on }
        click(hasTestTag("page-Search"))
        // Section headers are matched in upper case, as the page shows them. No Coming up header
        // means the title matched only the programme on now.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(w.common.onNow.uppercase())).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(onAllNodes(hasText(w.common.comingUp.uppercase())).fetchSemanticsNodes().isEmpty())
    }
}
