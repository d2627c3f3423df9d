/*
 * Checks LiveSession's recovery from a frozen picture and its handling of a provider that refuses
 * the account, with a FreezingEngine in place of a real VideoEngine. The engine's Stats show a
 * picture count that stalls while the sound count keeps rising. LiveSession is expected to move to
 * Recovering, open the channel again and record one entry in recoveries once the picture moves.
 * When the stream request throws PortalTurnedAway, the session fails as refused, calls onRefused,
 * and neither asks again nor opens the engine.
 */
package tv.lorvizo.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import tv.lorvizo.portal.PortalTurnedAway
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.StreamRequest

class LiveSessionTest {
    /** Shows one picture on its first open and then freezes while the sound goes on; later opens play on. */
    private class FreezingEngine : VideoEngine {
        /**
         * Volatile because the test thread reads opens while LiveSession's coroutines call open.
         */
        @Volatile var opens = 0
        private var shown = 0
        private var sound = 0
        /**
         * Each open resets shown, so the picture count starts again from zero.
         */
        override fun open(request: StreamRequest, bufferMs: Int, options: VideoEngine.Options, startAtS: Long) { opens++; shown = 0 }
        override fun stats(): VideoEngine.Stats {
            // Each stats call is one poll. Sound always rises, but during the first open shown
            // stops at 1, so polls give shown 1, 1, 1 against sound 1, 2, 3. From the second open,
            // shown rises with every poll.
            sound++
            if (opens > 1 || shown < 1) shown++
            return VideoEngine.Stats(shown, shown, 0, sound, sound, "")
        }
        override fun freezePictureForTest() {}
        override fun stop() {}
        override fun setPaused(paused: Boolean) {}
        override fun position() = 0L
        override fun length() = 0L
        override fun seek(ms: Long, knownLength: Long) {}
        override fun setVolume(percent: Int) {}
        override fun seekable() = false
        override val problem: String? = null
        override fun badges() = emptyList<String>()
        override fun audioTracks() = emptyList<VideoEngine.Track>() to -1
        override fun subtitleTracks() = emptyList<VideoEngine.Track>() to -1
        override fun setAudioTrack(id: Int) {}
        override fun setSubtitleTrack(id: Int) {}
        override fun loadSubtitles(file: File, delayMs: Long) {}
        override fun nudgeSubtitles(byMs: Long) = 0L
        override val drawn = 0L
        override val delivered = 0L
        override fun release() {}
        @Composable override fun Picture(modifier: Modifier, mode: PictureMode) {}
    }

    private val scope = CoroutineScope(Dispatchers.Default)
    private val engine = FreezingEngine()
    private val live = LiveSession(engine, EventLog(createTempDirectory().toFile()), scope)
    private val channel = SourceChannel("7", "Lorvizo News", 1)

    @AfterTest fun stop() = scope.cancel()

    @Test fun `a channel opens, freezes, and is opened again until the picture is back`() = runBlocking {
        // FreezingEngine ignores the request, so nothing is fetched from this address.
        live.play(channel, { StreamRequest("http://127.0.0.1:1/live/7.ts") })
        withTimeout(2_000) { live.status.first { it == LiveSession.Status.Playing(channel) } }
        // The freeze only shows after several polls, hence the longer timeout than for Playing.
        withTimeout(10_000) { live.status.first { it is LiveSession.Status.Recovering } }
        // The fixed freeze is counted once the picture is back.
        assertEquals(1, withTimeout(3_000) { live.recoveries.first { it.isNotEmpty() } }.size)
        // Once recoveries has its entry, the status is back to Playing and open has run exactly
        // twice.
        assertEquals(LiveSession.Status.Playing(channel) to 2, live.status.value to engine.opens)
    }

    @Test fun `a provider that turns the account away is not asked again`() = runBlocking {
        var asked = 0
        var refused: SourceChannel? = null
        live.onRefused = { refused = it }
        // The lambda counts each ask and throws PortalTurnedAway, as a refusing provider would.
        live.play(channel, { asked++; throw PortalTurnedAway() })
        val failed = withTimeout(2_000) { live.status.first { it is LiveSession.Status.Failed } } as LiveSession.Status.Failed
        assertTrue(failed.refused && !failed.takeOver)
        assertEquals(channel, refused)
        // Asked once and never opened: the refusal stops retries before the engine is touched.
        assertEquals(1 to 0, asked to engine.opens)
    }
}
