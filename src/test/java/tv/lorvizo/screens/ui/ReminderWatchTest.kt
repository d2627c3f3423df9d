/*
 * Checks that a due reminder's Watch now tunes a channel the lineup merged into another as a copy.
 * It also checks that leaving the picture keeps the tuned channel on. The provider data is built
 * once per instance, with an extra entry inserted into a temp copy. The test opens the app, loads
 * the playlist and puts only Dialogs on screen, and close() then quits the app, cancels the scope
 * and stops the stub server.
 */
package tv.lorvizo.screens.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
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
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.openApp
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.stubs.ProviderData
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/** A reminder's "Watch now", on the state main builds, with the provider stand-in's M3U playlist. */
@OptIn(ExperimentalTestApi::class)
class ReminderWatchTest {
    private val dir = Files.createTempDirectory("reminder").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * A temp copy of the default data. Only provider.json changes: a new entry with id 203 goes in
     * just before the entry with id 202.
     */
    private val data = Files.createTempDirectory(dir.toPath(), "provider").toFile().also {
        File(ProviderData.defaultDir(), "clip.ts").copyTo(File(it, "clip.ts"))
        // Sport One HD shares Sport One's tvg-id: the lineup merges it into Sport One as a copy.
        File(it, "provider.json").writeText(File(ProviderData.defaultDir(), "provider.json").readText().replace("{ \"id\": \"202\",",
            "{ \"id\": \"203\", \"name\": \"Sport One HD\", \"number\": 12, \"group\": \"sports\", \"epgId\": \"sport.one\", \"schedule\": \"sport\" },\n{ \"id\": \"202\","))
    }
    private val provider = ProviderStub(0, data)
    private lateinit var app: AppState

    /**
     * Runs [block] on the Main dispatcher, blocking the test thread until it returns.
     */
    private fun <T> main(block: () -> T): T = runBlocking(Dispatchers.Main) { block() }

    @AfterTest
    fun close() {
        main { app.quit() }
        scope.cancel()
        provider.server.stop()
    }

    @Test
    fun watchNowTunesAMergedCopyAndBackLeavesThePicture() = runComposeUiTest {
        app = main { openApp(Launch(emptyList()) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs")) }
        main { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        waitUntil(timeoutMillis = 20_000) { app.catalog.state.value is Catalog.State.Ready }
        // Only Dialogs is composed, because the reminder's Watch now button is all the test needs
        // on screen.
        setContent { Dialogs(app) }
        // Looks the channel up in the @all lineup, copies included, then makes its reminder due
        // and clicks Watch now.
        fun watchNow(name: String) {
            val ch = app.lineup("@all").byId.values.first { it.name == name }
            // The reminder starts now and ends 60,000 ms (one minute) later. Setting reminderDue
            // is what brings up the dialog.
            main { app.reminderDue = Library.Reminder(ch.id, System.currentTimeMillis(), System.currentTimeMillis() + 60_000, "Match", ch.name) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(w.library.watchNow)).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText(w.library.watchNow))[0].performSemanticsAction(SemanticsActions.OnClick)
            waitForIdle()
        }
        watchNow("Sport One HD")
        // Watch now tunes the merged copy by its own name and leaves the picture filled.
        assertEquals("Sport One HD" to true, app.live.channel?.name to app.filled)
        // Back leaves the picture with the channel still on, as after any tune, and again on the next one.
        watchNow("Lorvizo News")
        main { app.leaveFromPicture() }
        assertEquals("Lorvizo News" to false, app.live.channel?.name to app.filled)
        // A plain play followed by fill ends, after leaving, with filled false, the same as after
        // Watch now.
        main { app.play(app.allChannels().first { it.name == "Music Box" }); app.fill(); app.leaveFromPicture() }
        assertEquals("Music Box" to false, app.live.channel?.name to app.filled)
    }
}
