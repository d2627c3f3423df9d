/*
 * Checks that a subtitle file loaded into a playing VlcEngine becomes its one subtitle track and
 * the selected one. The movie is served by ProviderStub, and playback has to start before the file
 * is loaded.
 */
package tv.lorvizo.screens.player

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import tv.lorvizo.source.StreamRequest
import tv.lorvizo.stubs.ProviderStub

class VlcSubtitlesTest {
    private val stub = ProviderStub(0)
    private val engine = VlcEngine()

    @AfterTest
    fun close() {
        engine.release()
        stub.server.stop()
    }

    @Test
    fun aLoadedSubtitleFileIsTheSelectedTrack() {
        val movie = stub.data.movies.first { it.title == "The Quiet Harbour" }
        engine.open(StreamRequest("${stub.base}/movie/${movie.id}.mp4"), 300)
        waitFor { engine.playing() && engine.position() > 0 }
        engine.loadSubtitles(File("stubs/data/subtitles/the-quiet-harbour.en.srt"), 0)
        // subtitleTracks gives the tracks and the selected id; the wait ends when there is exactly
        // one track and it is the selected one.
        waitFor { engine.subtitleTracks().let { (tracks, on) -> tracks.singleOrNull()?.id == on } }
    }

    /**
     * Polls every 50 ms and throws through check after ten seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
        }
    }
}
