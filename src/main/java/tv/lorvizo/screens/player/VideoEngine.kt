package tv.lorvizo.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File
import tv.lorvizo.player.StreamBadges
import tv.lorvizo.source.StreamRequest

/**
 * A video + caption engine.
 *
 * The composable [Picture] is the engine's video viewport.
 */
interface VideoEngine {
    /**
     * Live decode statistics ([stats]). [description] is a short human-readable summary.
     */
    class Stats(
        val displayedPictures: Int,
        val decodedVideo: Int,
        val lostPictures: Int,
        val playedAudioBuffers: Int,
        val decodedAudio: Int,
        val description: String,
        val readBytes: Long = 0,
    )

    /** An audio or subtitle track. */
    data class Track(val id: Int, val name: String)

    fun freezePictureForTest()

    /**
     * Every field has a default, so Options() means no auto captions, boxed captions at 100% size
     * and no language preference. A captionScale of 150 draws text at 1.5 times the default size.
     */
    data class Options(
        /** Let the engine caption a subtitle-less stream automatically. */
        val autoCaptions: Boolean = false,
        /** Caption text size, as a percentage of the default. */
        val captionScale: Int = 100,
        /** Draw captions on a box behind the text. */
        val captionBox: Boolean = true,
        /** Preferred audio / subtitle languages ("" = no preference). */
        val audioLanguage: String = "",
        val subtitleLanguage: String = "",
    )

    fun open(request: StreamRequest, bufferMs: Int, options: Options = Options(), startAtS: Long = 0)
    fun stop()
    fun setPaused(paused: Boolean)

    /** Whether the engine is playing. */
    fun playing(): Boolean = false
    fun position(): Long
    fun length(): Long

    /** Seek to [ms]. [knownLength] is a length to use when the engine reports none. */
    fun seek(ms: Long, knownLength: Long = 0)

    /** Volume as a percentage, 0..100. */
    fun setVolume(percent: Int)
    fun seekable(): Boolean

    /** Failure reason for the UI to surface, or null while healthy. */
    val problem: String?

    /** A decode snapshot, or null when unavailable. */
    fun stats(): Stats?

    /** Short descriptions of the stream, or empty until known. */
    fun badges(): List<String>

    /** The stream's typed video and audio facts, or null if not known yet. */
    fun streamFacts(): StreamFacts? = null

    /**
     * Either field may be null on its own.
     */
    data class StreamFacts(val video: StreamBadges.Video?, val audio: StreamBadges.Audio?)

    /** Tracks + the selected index. */
    fun audioTracks(): Pair<List<Track>, Int>
    fun subtitleTracks(): Pair<List<Track>, Int>
    /**
     * Takes a Track.id, not the position of the track in the list returned by audioTracks.
     */
    fun setAudioTrack(id: Int)

    /**
     * Likewise takes a Track.id from subtitleTracks, not its list index.
     */
    fun setSubtitleTrack(id: Int)

    /** Load a subtitle file into this engine. */
    fun loadSubtitles(file: File, delayMs: Long = 0)

    /** Shift caption timing by [byMs] and return the resulting delay. */
    fun nudgeSubtitles(byMs: Long): Long

    /** Video frames drawn. */
    val drawn: Long

    /** Video frames delivered to the surface. */
    val delivered: Long

    fun release()

    /** The video viewport. */
    @Composable
    fun Picture(modifier: Modifier, mode: PictureMode = PictureMode.Fit)

    companion object {
        // 3000 ms is three seconds of buffering.
        const val DEFAULT_BUFFER_MS = 3000

        const val PLAYER_ERROR = "player error"

        const val ENDED = "stream ended"

        /** [player]'s viewport, for callers holding the engine as a value. */
        @Composable
        fun Picture(modifier: Modifier, mode: PictureMode = PictureMode.Fit, player: VideoEngine) = player.Picture(modifier, mode)
    }
}
