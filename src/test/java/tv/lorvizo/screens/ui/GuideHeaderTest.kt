package tv.lorvizo.screens.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import tv.lorvizo.screens.Launch
import tv.lorvizo.screens.compat.clockText
import tv.lorvizo.screens.openApp
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.stubs.ProviderData
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/** The guide's header over the guide, on the state main builds with the provider stand-in's M3U. */
@OptIn(ExperimentalTestApi::class)
class GuideHeaderTest {
    private val dir = Files.createTempDirectory("guidehead").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // No sport on the guide: a sports board built from it would redraw the page as the guide changes.
    private val provider = ProviderStub(0, Files.createTempDirectory(dir.toPath(), "provider").toFile().also {
        File(ProviderData.defaultDir(), "clip.ts").copyTo(File(it, "clip.ts"))
        File(it, "provider.json").writeText(File(ProviderData.defaultDir(), "provider.json").readText().replace("\"sport\" }", "\"kids\" }"))
    })
    private val app = main { openApp(Launch(emptyList()) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs")) }

    private fun <T> main(block: () -> T): T = runBlocking(Dispatchers.Main) { block() }

    @AfterTest
    fun close() { main { app.quit() }; scope.cancel(); provider.server.stop() }

    @Test
    fun theHeaderFillsInAndNamesTheHoveredProgrammesChannel() = runComposeUiTest {
        main { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in"); app.open(Page.LiveTv) }
        // The start's update check writes the store, which would redraw the page; it is awaited.
        waitUntil(timeoutMillis = 20_000) { app.catalog.guide.value.isNotEmpty() && !app.catalog.guideLoading.value && app.prefs.updateChecked.isNotEmpty() }
        // A day off, nothing airs now; back on time, the header fills in with the first row's programme.
        main { app.catalog.guideOffset = 86_400 }
        setContent { LiveTvPage(app) }
        onNodeWithText(w.common.noGuideInformation).assertExists()
        main { app.catalog.guideOffset = 0 }
        val on = app.guideFocusRow()!!.second
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("${clockText(on.start)} – ${clockText(on.stop)}").fetchSemanticsNodes().isNotEmpty() }
        // Hovering Music Box's programme names Music Box, in its row and over the guide.
        val music = app.liveRows().first { it.channel.name == "Music Box" }.channel.id
        val title = app.catalog.guide.value[music]!!.first { System.currentTimeMillis() / 1000 in it.start until it.stop }.title
        onAllNodesWithText(title)[0].performMouseInput { moveTo(center) }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Music Box").fetchSemanticsNodes().size == 2 }
    }
}
