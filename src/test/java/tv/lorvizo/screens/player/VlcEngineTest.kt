/*
 * Plays ProviderStub streams through a real VlcEngine to check playback, frame counts, a frozen
 * picture, subtitle timing, player errors and the end of a clip. It also checks VlcEngine.place,
 * which fits a picture into an area for each PictureMode. The first test runs as a Compose UI
 * test, so engine.Picture is on screen and frames get drawn. The others poll from the test thread
 * with waitFor. After each test the engine is released and the stub server stopped.
 */
package tv.lorvizo.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import tv.lorvizo.source.StreamRequest
import tv.lorvizo.stubs.ProviderStub

class VlcEngineTest {
    private val stub = ProviderStub(0)
    private val engine = VlcEngine()
    private val channel = stub.data.channels.first()

    @AfterTest
    fun close() {
        engine.release()
        stub.server.stop()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun playsAChannelOfTheProviderIntoThePicture() = runComposeUiTest {
        setContent { engine.Picture(Modifier.size(160.dp, 90.dp), PictureMode.Fit) }
        // The 300 is bufferMs, as in VideoEngine.open; the header map is sent with the request.
        engine.open(StreamRequest("${stub.base}/live/${channel.id}.ts", mapOf("User-Agent" to "test")), 300)
        // Playing, a moving position and delivered frames together show the stream is being
        // decoded, not merely opened.
        waitUntil(timeoutMillis = 10_000) { engine.playing() && engine.position() > 0 && engine.delivered > 0 }
        val at = engine.position()
        // Position must move past at, and drawn and displayedPictures must both exceed zero,
        // showing that frames reached the Compose picture.
        waitUntil(timeoutMillis = 5_000) { engine.position() > at && engine.drawn > 0 && engine.stats()!!.displayedPictures > 0 }
        val video = engine.streamFacts()!!.video!!
        // The stub channel's video is h264, 160 wide, and its badges are just SD.
        assertEquals("h264" to 160, video.codec to video.width)
        assertEquals(listOf("SD"), engine.badges())

        // A frozen picture holds its shown count and draws nothing new while the stream goes on.
        engine.freezePictureForTest()
        val shown = engine.stats()!!.displayedPictures
        val drawn = engine.drawn
        val frozenAt = engine.position()
        // Another 600 ms of stream would have produced new frames had the picture not been frozen.
        waitUntil(timeoutMillis = 5_000) { engine.position() >= frozenAt + 600 }
        // waitForIdle lets Compose finish pending frames before the counts are compared.
        waitForIdle()
        assertEquals(shown to drawn, engine.stats()!!.displayedPictures to engine.drawn)

        engine.loadSubtitles(File("stubs/data/subtitles").listFiles()!!.first { it.extension == "srt" }, 1000)
        // Loaded with a 1000 ms delay, nudging by 500 more returns the new total, 1500.
        assertEquals(1500L, engine.nudgeSubtitles(500))

        engine.stop()
        assertFalse(engine.playing())
        assertNull(engine.problem)
    }

    @Test
    fun aBadAddressIsAPlayerErrorAndTheEndOfAClipIsEnded() {
        // A missing stream sets problem to PLAYER_ERROR; nothing is on screen here, so waitFor
        // polls for it.
        engine.open(StreamRequest("${stub.base}/live/none.ts"), 300)
        waitFor { engine.problem != null }
        assertEquals(VideoEngine.PLAYER_ERROR, engine.problem)
        // The clip alone (a movie's link gives three minutes of it).
        engine.open(StreamRequest("${stub.base}/clip.ts"), 300)
        // A new open clears the previous problem at once.
        assertNull(engine.problem)
        waitFor { engine.problem != null }
        assertEquals(VideoEngine.ENDED, engine.problem)
    }

    @Test
    fun eachModePlacesThePicture() {
        // Each result pairs where the picture is drawn in the area with which part of the picture
        // is shown, each as an offset and a size.
        val area = Size(200f, 100f)
        // For Zoom, a 100 by 100 picture covering 200 by 100 is scaled by 2, and 4/3 more gives
        // 8/3, so 75 by 37.5 of it shows, offset by (100 − 75)/2 = 12.5 and (100 − 37.5)/2 =
        // 31.25, truncated to 12, 31 and 75 by 37. For Wide, a height of 100 at 16:9 gives a width
        // of 177.8, drawn as 178 at x 11. For Square, 4:3 at a height of 100 gives 133 at x 33.
        fun place(mode: PictureMode, w: Int = 100, h: Int = 100) = VlcEngine.place(area, w, h, 0f, mode)
        // Fit: a square picture in a 2:1 area is pillar-boxed, whole.
        assertEquals((IntOffset(50, 0) to IntSize(100, 100)) to (IntOffset(0, 0) to IntSize(100, 100)), place(PictureMode.Fit))
        // Fill: it covers the area, its middle half shown.
        assertEquals((IntOffset(0, 0) to IntSize(200, 100)) to (IntOffset(0, 25) to IntSize(100, 50)), place(PictureMode.Fill))
        // Zoom: 4/3 beyond covering.
        assertEquals(IntOffset(12, 31) to IntSize(75, 37), place(PictureMode.Zoom).second)
        // Wide: a 4:3 picture drawn at 16:9, whole.
        assertEquals(IntOffset(11, 0) to IntSize(178, 100), place(PictureMode.Wide, 120, 90).first)
        // Square: a 16:9 picture drawn at 4:3, whole.
        assertEquals(IntOffset(33, 0) to IntSize(133, 100), place(PictureMode.Square, 160, 90).first)
    }

    /**
     * Polls every 50 ms on the calling thread; check throws IllegalStateException once timeoutMs
     * has passed.
     */
    private fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
        }
    }
}
