package tv.lorvizo.screens.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import tv.lorvizo.screens.Launch
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.openApp
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.stubs.AccountStub
import tv.lorvizo.stubs.ProviderStub

/**
 * The window's root over the program's state built as main builds it, signed out, against the
 * provider and account stand-ins, with the real engine.
 */
@OptIn(ExperimentalTestApi::class)
class AppWindowTest {
    private val provider = ProviderStub(0)
    private val dir = Files.createTempDirectory("window").toFile()
    private val account = AccountStub(0, File(dir, "account"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val opened = mutableListOf<AppState>()

    /** The state as main builds it, on the window's thread, in this test's folders. */
    private fun open(): AppState = runBlocking(Dispatchers.Main) {
        openApp(Launch(listOf("--account", account.base)) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs"))
    }.also { opened += it }

    /** The state with the provider's M3U playlist added and loaded, its root on screen. */
    private fun ComposeUiTest.ready(): AppState {
        val app = open()
        runBlocking(Dispatchers.Main) { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        setContent { AppRoot(app) }
        waitUntil(20_000) { app.catalog.state.value is Catalog.State.Ready }
        return app
    }

    private fun quit(app: AppState) = runBlocking(Dispatchers.Main) { app.quit() }

    @AfterTest
    fun close() {
        opened.forEach(::quit)
        scope.cancel()
        account.stop()
        provider.server.stop()
    }

    @Test
    fun mainsStatePlaysAChannelOfTheStandInsPlaylistThroughTheEngine() = runComposeUiTest {
        val app = ready()
        onNodeWithTag("page-LiveTv").performClick()
        onNode(hasText("Lorvizo News") and hasAnyAncestor(hasTestTag("live-channels"))).performClick()
        waitUntil(20_000) { app.live.status.value is LiveSession.Status.Playing && app.player.position() > 0 }
        assertEquals("Lorvizo News", app.live.channel?.name)
    }

    @Test
    fun liveTvPlaysAChannelByNumberInTheChosenGroup() = runComposeUiTest {
        val app = ready()
        onNodeWithTag("page-LiveTv").performClick()
        onNode(hasText("Sports") and hasAnyAncestor(hasTestTag("live-groups"))).performClick()
        waitForIdle()
        assertEquals(listOf("Sport One", "Sport Two"), app.liveRows().map { it.channel.name })
        // Digits then Return, as the keys give them.
        runBlocking(Dispatchers.Main) { app.digit(1); app.digit(1); app.goToNumber() }
        waitUntil(10_000) { app.live.channel?.name == "Sport Two" }
        // A number outside the group is found among every channel, its group opened.
        runBlocking(Dispatchers.Main) { app.digit(2); app.goToNumber() }
        waitUntil(10_000) { app.live.channel?.name == "World News HD" }
        assertEquals("NEWS", app.groupTitle(app.groupId))
    }

    @Test
    fun searchFindsAChannelAndAMovie() = runComposeUiTest {
        val app = ready()
        waitUntil(20_000) { app.catalog.vod.value.isNotEmpty() }
        onNodeWithTag("page-Search").performClick()
        onNodeWithTag("search-field").performTextInput("lo")
        waitUntil(10_000) {
            onAllNodes(hasText("Lorvizo News", substring = true) and hasAnyAncestor(hasTestTag("search-results"))).fetchSemanticsNodes().isNotEmpty() &&
                onAllNodes(hasText("Lost Luggage", substring = true) and hasAnyAncestor(hasTestTag("search-results"))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aSettingChangedOnSettingsIsKeptAfterARestart() = runComposeUiTest {
        val app = ready()
        onNodeWithTag("page-Settings").performClick()
        onNode(hasText("Live TV as a guide")).performClick()
        waitForIdle()
        assertFalse(app.prefs.liveAsGuide)
        quit(app)
        opened -= app
        assertFalse(open().prefs.liveAsGuide)
    }
}
