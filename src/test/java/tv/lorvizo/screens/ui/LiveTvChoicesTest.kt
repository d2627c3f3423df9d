/*
 * Tests Live TV channel choices against an AppState built by openApp, with each test starting a
 * ProviderStub over its own copy of the default provider data. The open helper loads that stub's
 * playlist and waits until the catalog is Ready. The helpers share three things: one temp
 * directory, one Main-dispatcher scope the apps run in, and lists of opened apps and stubs that
 * close() tears down after each test. The menu tests put ChannelMenu alone on screen, click its
 * items by visible text and read the outcome from the app's config, lineup or library. The other
 * tests call AppState directly and check the live channel, the group or the page.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.IntOffset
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
import tv.lorvizo.screens.openApp
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.stubs.ProviderData
import tv.lorvizo.stubs.ProviderStub
import tv.lorvizo.words.w

/**
 * Live TV's channel menu (guide, copies, lists), Backspace, the playlist check's guide step and the
 * start place, on the state main builds, signed out, with M3U playlists of the provider stand-in.
 */
@OptIn(ExperimentalTestApi::class)
class LiveTvChoicesTest {
    /**
     * All the files live under this directory: provider data sets, support folders named by open's
     * support argument, and logs. Reopening with the same support name reads what an earlier app
     * saved, which theStartLandsOnTheLastChannel relies on.
     */
    private val dir = Files.createTempDirectory("livetv").toFile()
    /**
     * A SupervisorJob keeps one failed child from cancelling the others. close() cancels this
     * scope only after every app has quit.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val providers = mutableListOf<ProviderStub>()
    /**
     * Apps still open at teardown. A test that quits an app itself must remove it here, so close()
     * does not quit it a second time.
     */
    private val opened = mutableListOf<AppState>()

    /** The provider stand-in on its own data set, [edit] applied to its provider.json. */
    private fun provider(edit: (String) -> String = { it }): ProviderStub {
        // Each stub gets a fresh directory, so one test's edit never touches the default data or
        // another stub.
        val data = Files.createTempDirectory(dir.toPath(), "provider").toFile()
        File(ProviderData.defaultDir(), "clip.ts").copyTo(File(data, "clip.ts"))
        // [edit] receives the whole default provider.json text, and the default leaves it
        // unchanged. clip.ts above is copied as is.
        File(data, "provider.json").writeText(edit(File(ProviderData.defaultDir(), "provider.json").readText()))
        // The stub is registered so that close() stops its server.
        return ProviderStub(0, data).also { providers += it }
    }

    /** The state main builds on [support], with [provider]'s playlist loaded. */
    private fun ComposeUiTest.open(provider: ProviderStub? = null, support: String = "support"): AppState {
        // The app gets an empty launch list, lambdas that answer null, a support folder under dir
        // and a shared logs folder.
        val app = main { openApp(Launch(emptyList()) { null }, scope, DesktopPlatform { null }, File(dir, support), File(dir, "logs")) }
        opened += app
        // The playlist URL is built from the stub's base, and a playlist is added only when a
        // provider is passed.
        if (provider != null) main { app.addPlaylist(SourceConfig.M3u("${provider.base}/playlist.m3u"), "Stand-in") }
        // Tests read the lineup right after this, so they need the catalog Ready first. Loading
        // can take up to 20 seconds.
        waitUntil(timeoutMillis = 20_000) { app.catalog.state.value is Catalog.State.Ready }
        return app
    }

    /**
     * Runs [block] on the Main dispatcher and blocks the calling test thread until it returns its
     * value.
     */
    private fun <T> main(block: () -> T): T = runBlocking(Dispatchers.Main) { block() }

    /** The channel named [name], copies included. */
    private fun AppState.channel(name: String) = lineup("@all").byId.values.first { it.name == name }

    /** The channel menu of [name]'s row, on screen until an item closes it. */
    private fun ComposeUiTest.menu(app: AppState, name: String) {
        // The menu's close callback sets this false, which drops ChannelMenu from the composition.
        var shown by mutableStateOf(true)
        // The menu is built for the row that holds the named channel, anchored at IntOffset.Zero.
        setContent { if (shown) ChannelMenu(app, app.liveRowOf(app.channel(name)), IntOffset.Zero) { shown = false } }
    }

    private fun ComposeUiTest.click(text: String) {
        // Waits up to 20 s for the text to appear, then clicks the first match through its OnClick
        // action. waitForIdle lets the results settle before the asserts run.
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText(text))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
    }

    @AfterTest
    fun close() {
        // Each app quits on Main before its scope is cancelled, and the stub servers stop last.
        opened.forEach { app -> main { app.quit() } }
        scope.cancel()
        providers.forEach { it.server.stop() }
    }

    @Test
    fun aChannelsGuideIsPickedInItsMenu() = runComposeUiTest {
        val app = open(provider())
        val news = app.channel("Lorvizo News").id
        menu(app, "Lorvizo News")
        click(w.live.chooseItsGuide)
        click(w.live.guideListing("Lorvizo News", "127.0.0.1 (playlist)"))
        // The pick lands in the config after the click, so this polls until guidePicks is
        // non-empty before checking the chosen id.
        waitUntil(timeoutMillis = 10_000) { app.current?.config?.guidePicks.orEmpty().isNotEmpty() }
        assertEquals("news.one", app.current?.config?.guidePicks?.get(news)?.id)
    }

    @Test
    fun aChannelIsLinkedAsACopyInItsMenu() = runComposeUiTest {
        val app = open(provider())
        menu(app, "World News HD")
        click(w.live.sameChannelAs)
        click("Lorvizo News")
        val ids = listOf("Lorvizo News", "World News HD").map { app.channel(it).id }
        // Asking for the copies of the second channel has to return a group that holds both ids.
        assertEquals(ids.toSet(), app.lineup("@all").copies.of(ids[1])?.ids?.toSet())
    }

    @Test
    fun aNewListIsMadeInTheMenuWithTheChannel() = runComposeUiTest {
        val app = open(provider())
        menu(app, "Music Box")
        click(w.live.favouriteLists)
        click(w.live.addToANewList)
        // The first node that accepts text input is taken as the new list's name field.
        onAllNodes(hasSetTextAction())[0].performTextInput("Tunes")
        click(w.common.done)
        val list = app.library.lists().first { it.name == "Tunes" }
        assertEquals(listOf(app.channel("Music Box").id), app.library.favourites(list.key))
    }

    @Test
    fun backspaceReturnsToACopy() = runComposeUiTest {
        // Sport One HD shares Sport One's tvg-id: one row, two copies.
        val app = open(provider { it.replace("{ \"id\": \"202\",", "{ \"id\": \"203\", \"name\": \"Sport One HD\", \"number\": 12, \"group\": \"sports\", \"epgId\": \"sport.one\", \"schedule\": \"sport\" },\n{ \"id\": \"202\",") })
        val copy = app.channel("Sport One HD")
        // The copy has no row of its own in allChannels, which shows the lineup merged it.
        assertEquals(null, app.allChannels().firstOrNull { it.id == copy.id })
        // Playing the copy and then another channel makes the copy the previous channel.
        // flipToPrevious must return to the copy itself, not to the row's other channel.
        main { app.play(copy); app.play(app.channel("Lorvizo News")) }
        main { app.flipToPrevious() }
        assertEquals(copy.id, app.live.channel?.id)
    }

    @Test
    fun theCheckOffersMatchByNameWhenTheGuideServesNothing() = runComposeUiTest {
        // The guide lists each channel under another id than the playlist's tvg-id, by its name.
        val app = open(provider { Regex("\"epgId\": \"([^\"]+)\"").replace(it, "\"epgId\": \"$1\", \"guideId\": \"listed.$1\"") })
        // The check must run only once the guide has finished loading, so it sees what the guide
        // served.
        waitUntil(timeoutMillis = 20_000) { !app.catalog.guideLoading.value }
        val guide = runBlocking { app.checkPlaylist(app.current!!.config) }.steps.first { it.step == "guide" }
        // The step's state and its offered action label are checked together as one pair.
        assertEquals("warn" to "Match by name", guide.state to guide.fix?.label)
    }

    @Test
    fun aGroupLockedOutOnScreenFallsBackToAll() = runComposeUiTest {
        val app = open(provider())
        // Sets the parental PIN 1234 and expects a null result.
        runBlocking(Dispatchers.Main) { assertEquals(null, app.parental.set("1234", null)) }
        val sports = app.groupEntries().first { it.title == "Sports" }
        main { app.chooseGroup(sports); app.open(Page.LiveTv) }
        setContent { AppRoot(app) }
        waitForIdle()
        // Confirms that Sports is really chosen, with AppRoot on screen, before it is locked.
        assertEquals(sports.id, app.groupId)
        // Locks the group and sets the library limits. The screen then has to move the group back
        // to @all on its own.
        main { app.setGroupLocked(sports.id, true); app.library.setLimits(app.limits.adult, true, false) }
        waitUntil(timeoutMillis = 10_000) { app.groupId == "@all" }
    }

    @Test
    fun theStartLandsOnTheLastChannel() = runComposeUiTest {
        val stand = provider()
        val first = open(stand, "kept")
        main { first.play(first.channel("World News HD")) }
        main { first.quit() }
        // This app has already quit, so it comes off the list that close() quits.
        opened -= first
        // As main starts it: the window's jobs run before the playlist has loaded.
        val app = main { openApp(Launch(emptyList()) { null }, scope, DesktopPlatform { null }, File(dir, "kept"), File(dir, "logs")) }
        opened += app
        // StartUpJobs is composed next to AppRoot, as at launch, before the playlist has loaded.
        setContent { AppRoot(app); StartUpJobs(app, null) }
        waitUntil(timeoutMillis = 20_000) { app.live.channel != null }
        // The last channel played is tuned again, and the page ends up as LiveTv.
        assertEquals("World News HD" to Page.LiveTv, app.live.channel?.name to app.page)
    }
}
