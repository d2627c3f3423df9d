package tv.lorvizo.screens.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.math.abs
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
import tv.lorvizo.screens.platform.AppPlatform
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodItem
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/** A title playing from the provider stand-in's M3U playlist, in the title player of the state main builds. */
@OptIn(ExperimentalTestApi::class)
class TitlePlayerTest {
    private val provider = ProviderStub(0)
    private val dir = Files.createTempDirectory("title-player").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var app: AppState? = null
    private var awake: Boolean? = null

    private fun main(block: () -> Unit) = runBlocking(Dispatchers.Main) { block() }

    /** A button by what it does (its click label). */
    private fun button(label: String) =
        SemanticsMatcher("button $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    private fun ComposeUiTest.waitFor(node: SemanticsMatcher) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }

    @AfterTest
    fun close() {
        app?.let { runBlocking(Dispatchers.Main) { it.quit() } }
        scope.cancel()
        provider.server.stop()
    }

    /** The state with the playlist loaded and its root on screen, once it holds the title that starts with [title]. */
    private fun ComposeUiTest.open(title: String): Pair<AppState, VodItem> {
        val app = runBlocking(Dispatchers.Main) {
            val platform = object : AppPlatform by DesktopPlatform({ null }) { override fun keepAwake(playing: Boolean) { awake = playing } }
            openApp(Launch(emptyList()) { null }, scope, platform, File(dir, "support"), File(dir, "logs"))
        }.also { app = it }
        main { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        setContent { AppRoot(app) }
        waitUntil(timeoutMillis = 20_000) { app.catalog.vod.value.values.flatten().any { it.title.startsWith(title) } }
        return app to app.catalog.vod.value.values.flatten().first { it.title.startsWith(title) }
    }

    @Test
    fun aMovieShowsItsBarPausesSeeksAndOpensItsOptions() = runComposeUiTest {
        val (app, movie) = open("The Quiet Harbour")
        // Nothing playing lets the computer sleep; a playing film keeps it awake.
        waitUntil(timeoutMillis = 5_000) { awake != null }
        assertEquals(false, awake)
        main { app.playTitle(movie) }
        // The stand-in's film runs three minutes, and the player says so.
        waitUntil(timeoutMillis = 20_000) { app.vod.status.value == VodSession.Status.Playing && app.vod.length.value in 170_000..190_000 }
        waitUntil(timeoutMillis = 5_000) { awake == true }

        // The pointer brings the bar up: the title and its pause.
        onRoot().performMouseInput { moveTo(center) }
        waitFor(hasText("The Quiet Harbour", substring = true))
        waitFor(button(w.player.pause))
        onAllNodes(button(w.player.pause))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
        assertTrue(app.vod.paused.value)

        // Halfway along the timeline is halfway through the film.
        onNodeWithTag("vod.timeline").performMouseInput { click(center) }
        waitForIdle()
        assertTrue(abs(app.vod.position.value - app.vod.length.value / 2) < 5_000, "at ${app.vod.position.value} of ${app.vod.length.value}")

        // A right-click opens the title's options.
        onRoot().performMouseInput { rightClick(center) }
        waitFor(hasText(w.common.subtitles))
        waitFor(hasText(w.library.addToMyList))
    }

    @Test
    fun anEpisodePlays() = runComposeUiTest {
        val (app, series) = open("Harbour Police")
        val season = runBlocking { app.catalog.source!!.seasons(series).first() }
        val episodes = runBlocking { app.catalog.source!!.episodes(series, season) }
        main { app.playEpisode(series, season, episodes.first(), episodes.drop(1)) }
        waitUntil(timeoutMillis = 20_000) { app.vod.status.value == VodSession.Status.Playing }
        assertEquals("Harbour Police S1 E1", app.watching?.label)
        // Stopped, it lets the computer sleep again.
        main { app.stopWatching() }
        waitUntil(timeoutMillis = 5_000) { awake == false }
    }
}
