package tv.lorvizo.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.lorvizo.screens.player.VideoEngine.*
import tv.lorvizo.source.StreamRequest
import java.io.File

/**
 * Gate around the real video engine: while [allowed] is false, opening, seeking and
 * resuming are no-ops, no picture is drawn and [playing] reports false. While it is
 * true, calls pass straight through to the wrapped engine.
 */
internal class ContainedPlayer(
    private val engine: VideoEngine,
    private val allowed: () -> Boolean,
) : VideoEngine {
    override fun open(request: StreamRequest, bufferMs: Int, options: Options, startAtS: Long) {
        // The gate is read again on every call. A dropped open is not queued, so reopening the
        // gate later does not start it.
        if (allowed()) engine.open(request, bufferMs, options, startAtS)
    }
    /**
     * Pausing always passes through, so an engine already running when the gate closes can still
     * be halted. Only resuming is blocked.
     */
    override fun setPaused(paused: Boolean) { if (paused || allowed()) engine.setPaused(paused) }
    override fun seek(ms: Long, knownLength: Long) { if (allowed()) engine.seek(ms, knownLength) }

    /**
     * Reports false while the gate is closed, even if the wrapped engine is still running.
     */
    override fun playing(): Boolean = allowed() && engine.playing()

    @Composable
    override fun Picture(modifier: Modifier, mode: PictureMode) {
        if (allowed()) engine.Picture(modifier, mode)
    }

    // Everything else passes through to the wrapped engine unchanged.
    override fun stop() = engine.stop()
    override fun position(): Long = engine.position()
    override fun length(): Long = engine.length()
    override fun setVolume(percent: Int) = engine.setVolume(percent)
    override fun seekable(): Boolean = engine.seekable()
    override fun stats(): Stats? = engine.stats()
    override fun badges(): List<String> = engine.badges()
    override fun streamFacts(): StreamFacts? = engine.streamFacts()
    override fun audioTracks(): Pair<List<Track>, Int> = engine.audioTracks()
    override fun subtitleTracks(): Pair<List<Track>, Int> = engine.subtitleTracks()
    override fun setAudioTrack(id: Int) = engine.setAudioTrack(id)
    override fun setSubtitleTrack(id: Int) = engine.setSubtitleTrack(id)
    override fun loadSubtitles(file: java.io.File, delayMs: Long) = engine.loadSubtitles(file, delayMs)
    override fun nudgeSubtitles(byMs: Long): Long = engine.nudgeSubtitles(byMs)
    override fun freezePictureForTest() = engine.freezePictureForTest()
    override val problem: String? get() = engine.problem
    override val delivered: Long get() = engine.delivered
    override val drawn: Long get() = engine.drawn
    /**
     * Release is never gated, so the engine can be freed while the gate is closed.
     */
    override fun release() = engine.release()
}
