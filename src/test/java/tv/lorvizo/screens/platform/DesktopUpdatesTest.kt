/*
 * Runs DesktopUpdates against an AccountStub serving AccountUpdateRoutes, whose channel offers
 * release 2, built from a small classes folder. Each test builds an updater, calls check to fetch
 * the offer, then calls install, later or reoffer. settings holds the three properties
 * DesktopUpdates reads and writes through property references, and because updaters in one test
 * share it, a Later choice carries over to a new updater. install replaces either a classes folder
 * or a jar and quits through the given callback after a good download; when the digest doesn't
 * match it leaves the program as it was.
 */
package tv.lorvizo.screens.platform

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tv.lorvizo.stubs.AccountStub
import tv.lorvizo.stubs.AccountUpdateRoutes
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** The desktop updater against the account service stand-in's channel (release "2"). */
class DesktopUpdatesTest {
    @TempDir
    lateinit var tmp: File

    /** The build the channel hands out: a classes folder, packed into a jar by the stand-in. */
    private val routes by lazy {
        val build = File(tmp, "build")
        File(build, "tv/App.class").apply { parentFile.mkdirs() }.writeText("new build")
        AccountUpdateRoutes(File(tmp, "channel"), program = build)
    }
    /**
     * Both this and routes are lazy because JUnit injects tmp only after the instance is built.
     */
    private val stub by lazy { AccountStub(0, File(tmp, "account"), seed = null, updates = routes) }

    /** The form's settings (the Prefs fields of these names). */
    private class Settings { var updateChecked = ""; var laterBuild = 0; var laterAt = "" }
    /**
     * JUnit makes a new instance for each test, so choices kept here never leak from one test to
     * the next.
     */
    private val settings = Settings()

    @AfterEach
    fun stop() = stub.stop()

    /**
     * program is what install replaces: the classes folder under app by default, or a jar when one
     * is given.
     */
    private fun updates(current: String, program: File = File(tmp, "app/classes")) = DesktopUpdates(
        stub.base, File(tmp, "support"), current, {},
        settings::updateChecked, settings::laterBuild, settings::laterAt, program,
    )

    /**
     * old.txt marks the old build, so the test can see it removed.
     */
    private fun oldClasses() = File(tmp, "app/classes").apply { mkdirs(); File(this, "old.txt").writeText("1") }

    @Test
    fun `a newer release is offered, downloaded, checked and put in place of a classes folder or a jar`() = runBlocking {
        val classes = oldClasses()
        val u = updates("1")
        u.check("test")
        val offer = assertIs<UpdateState.Available>(u.state).release
        assertEquals("2", offer.release)
        assertEquals(offer, u.offer)
        assertTrue(offer.lines.isNotEmpty())
        var quit = false
        u.install(offer) { quit = true }
        assertTrue(quit, "quits so that the next start runs it")
        assertIs<UpdateState.Installing>(u.state)
        assertEquals("new build", File(classes, "tv/App.class").readText())
        assertFalse(File(classes, "old.txt").exists())
        // Only the classes folder remains in app, with no backup or leftover download beside it.
        assertEquals(listOf("classes"), File(tmp, "app").list()!!.toList(), "nothing left beside it")

        val jar = File(tmp, "app2/lorvizo.jar").apply { parentFile.mkdirs(); writeText("old jar") }
        // 1.9 is below 2 as numbers, so the same release is offered and the jar is replaced byte
        // for byte with the channel's file.
        val v = updates("1.9", jar)
        v.check("test")
        v.install(v.offer!!) {}
        assertContentEquals(routes.file.readBytes(), jar.readBytes())
    }

    @Test
    fun `a download whose digest differs is refused and the program is left alone`() = runBlocking {
        val classes = oldClasses()
        val u = updates("1")
        u.check("test")
        // Changing the served file after check makes the download differ from the digest the offer
        // expects.
        routes.file.appendText("changed on the way")
        u.install(u.offer!!) { fail("quit after a refused download") }
        val failed = assertIs<UpdateState.Failed>(u.state)
        assertEquals("2", failed.release?.release)
        assertContains(failed.message, "checksum")
        assertEquals(listOf("old.txt"), classes.list()!!.toList())
        // The refused download is not left in the support folder either.
        assertFalse(File(tmp, "support/updates/release.jar").exists())
    }

    @Test
    fun `no offer when the channel's release is not newer, numbers compared as numbers`() = runBlocking {
        // None of these is below 2 when compared part by part as numbers: 10 is above 2 and 2.0.1
        // is above 2, though as text 10 would sort before 2.
        for (current in listOf("2", "10", "2.0.1")) {
            val u = updates(current)
            u.check("test")
            assertIs<UpdateState.UpToDate>(u.state, current)
            assertNull(u.offer, current)
        }
    }

    @Test
    fun `later holds the release across runs until reoffered`() = runBlocking {
        val u = updates("1")
        u.check("test")
        // later clears the offer and records the choice in settings.
        u.later()
        assertNull(u.offer)
        val next = updates("1")
        next.check("next run")
        assertIs<UpdateState.Available>(next.state)
        // The state is still Available while offer stays null, so a put-off release is kept apart
        // from what the channel has.
        assertNull(next.offer, "still put off")
        next.reoffer()
        assertEquals("2", next.offer?.release)
    }

    @Test
    fun `a channel that can't be reached gives Failed`() = runBlocking {
        val u = updates("1")
        // Stopping the server before check makes the request fail.
        stub.stop()
        u.check("test")
        assertContains(assertIs<UpdateState.Failed>(u.state).message, "Couldn't check")
    }
}
