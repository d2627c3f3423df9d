/*
 * Drives ChannelMenu on its own, without AppRoot, against one AppState opened when the test class
 * is built, with no launch arguments. Each test first calls musicBox, which adds the playlist
 * served by ProviderStub, waits for the catalog to be Ready and picks the Music Box row. The tests
 * then move that channel into and out of favourite lists. Calls on the state go through main so
 * they run on Dispatchers.Main, the thread the composition also uses. close quits the app before
 * it cancels the scope and stops the server.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.IntOffset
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
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/** Live TV's channel menu and the favourite lists, on the state main builds with the provider stand-in's M3U. */
@OptIn(ExperimentalTestApi::class)
class ChannelMenuListsTest {
    /**
     * A fresh temporary folder per test instance, holding the support and logs folders handed to
     * openApp.
     */
    private val dir = Files.createTempDirectory("menulists").toFile()
    /**
     * With SupervisorJob, one failed child does not cancel its siblings; openApp receives this
     * scope, and close cancels it after quitting the app.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val provider = ProviderStub()
    /**
     * Opened on Main during construction, before runComposeUiTest starts, so one state serves the
     * whole test.
     */
    private val app = main { openApp(Launch(emptyList()) { null }, scope, DesktopPlatform { null }, File(dir, "support"), File(dir, "logs")) }

    /**
     * Returns the block's result, so callers such as newList get their value back synchronously.
     */
    private fun <T> main(block: () -> T): T = runBlocking(Dispatchers.Main) { block() }

    /**
     * Waits up to ten seconds for a node with the text, then invokes its OnClick semantics action
     * instead of a pointer click. onNodeWithText fails if more than one node matches, so the text
     * must be unique on screen.
     */
    private fun ComposeUiTest.click(text: String) {
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
    }

    /** Music Box, once the stand-in's playlist is loaded. */
    private fun ComposeUiTest.musicBox(): AppState.LiveRow {
        // The Ready wait that follows is needed because the catalog is not yet Ready when
        // addPlaylist returns.
        main { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        waitUntil(timeoutMillis = 20_000) { app.catalog.state.value is Catalog.State.Ready }
        // first throws if no row from liveRows("@all") is named Music Box.
        return app.liveRows("@all").first { it.channel.name == "Music Box" }
    }

    /**
     * The app is quit before its scope is cancelled, and the server is stopped last.
     */
    @AfterTest
    fun close() { main { app.quit() }; scope.cancel(); provider.server.stop() }

    @Test
    fun aChannelGoesIntoAnExistingListAndOutAgain() = runComposeUiTest {
        val row = musicBox()
        // Only the key of the returned list is used below, to read its members.
        val list = main { app.library.newList("Tunes") }
        // The menu's dismiss lambda sets this to false, which removes the menu. Each choice closes
        // the menu, so the test sets it back to true before the next click.
        var shown by mutableStateOf(true)
        setContent { if (shown) ChannelMenu(app, row, IntOffset.Zero) { shown = false } }
        click(w.home.addToList("Tunes"))
        // favourites takes a list key and the row's fp and returns channel ids. A list of exactly
        // one id means the channel was added once.
        assertEquals(listOf(row.channel.id), app.library.favourites(list.key, row.fp))
        // In Tunes alone, the menu offers to add it to Favourites and to take it out of Tunes.
        shown = true
        click(w.home.addToList(w.home.favourites))
        shown = true
        click(w.home.removeFromList("Tunes"))
        assertEquals(emptyList(), app.library.favourites(list.key, row.fp))
        // After the removal the channel is still in the list read under the "default" key, which
        // received it from the Favourites choice.
        assertEquals(listOf(row.channel.id), app.library.favourites("default", row.fp))
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun namingANewListKeepsItsKeysFromThePlayer() = runComposeUiTest {
        val row = musicBox()
        var shown by mutableStateOf(true)
        setContent { if (shown) ChannelMenu(app, row, IntOffset.Zero) { shown = false } }
        click(w.live.favouriteLists)
        click(w.live.addToANewList)
        // A space typed into the name is the field's, not the player's pause.
        assertFalse(main { app.onKey(KeyEvent(Key.Spacebar, KeyEventType.KeyDown)) })
        // onNode requires the name field to be the only node with a set-text action.
        onNode(hasSetTextAction()).performTextInput("f 12")
        click(w.common.done)
        // The list is found by name because its key is assigned by the library. first fails if
        // Done did not create the list.
        val list = app.library.lists().first { it.name == "f 12" }
        assertEquals(listOf(row.channel.id), app.library.favourites(list.key, row.fp))
    }
}
