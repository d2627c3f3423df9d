package tv.lorvizo.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.awt.GraphicsEnvironment
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import tv.lorvizo.player.StreamBadges
import tv.lorvizo.source.StreamRequest
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.media.MediaSlaveType
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * The desktop [VideoEngine] on libVLC (through vlcj). Frames come through a callback video
 * surface as RV32 pictures and [Picture] draws them with Skia, so no native window is needed.
 * Every engine has its own media player on the one libVLC instance of the process.
 */
class VlcEngine : VideoEngine {
    private val player = Vlc.factory.mediaPlayers().newEmbeddedMediaPlayer()

    /** The latest picture, guarded by [lock]; [frameNo] counts the pictures published. */
    private class Frame(val width: Int, val height: Int, val aspect: Float, val pixels: ByteArray)

    private val lock = Any()
    private var frame: Frame? = null
    private val frameNo = MutableStateFlow(0L)
    private var sourceAspect = 0f

    /** While set, pictures are held back and the shown count stands still (freezePictureForTest). */
    @Volatile private var frozenAt: Int? = null
    @Volatile private var volume = 100
    @Volatile private var released = false

    @Volatile override var problem: String? = null
        private set
    @Volatile override var delivered: Long = 0
        private set
    @Volatile override var drawn: Long = 0
        private set

    init {
        val surface = Vlc.factory.videoSurfaces().newVideoSurface(Format(), Render(), true)
        player.videoSurface().set(surface)
        player.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) {
                mediaPlayer.submit { if (!released) mediaPlayer.audio().setVolume(volume) }
            }
            override fun finished(mediaPlayer: MediaPlayer) { problem = VideoEngine.ENDED }
            override fun error(mediaPlayer: MediaPlayer) { problem = VideoEngine.PLAYER_ERROR }
        })
    }

    private inner class Format : BufferFormatCallback {
        override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
            // The callback gets the coded size; a non-square sample aspect widens the shown picture.
            val sar = runCatching { player.media().info().videoTracks().firstOrNull() }.getOrNull()
                ?.takeIf { it.sampleAspectRatio() > 0 && it.sampleAspectRatioBase() > 0 }
                ?.let { it.sampleAspectRatio().toFloat() / it.sampleAspectRatioBase() } ?: 1f
            sourceAspect = sourceWidth * sar / sourceHeight.coerceAtLeast(1)
            return RV32BufferFormat(sourceWidth, sourceHeight)
        }

        override fun allocatedBuffers(buffers: Array<out ByteBuffer>) = Unit
    }

    private inner class Render : RenderCallback {
        override fun display(mediaPlayer: MediaPlayer, nativeBuffers: Array<out ByteBuffer>, format: BufferFormat) {
            delivered++
            if (frozenAt != null) return
            val buffer = nativeBuffers[0]
            val size = format.width * format.height * 4
            synchronized(lock) {
                // The same array is refilled while the size holds; drawing copies it out under the lock.
                val pixels = frame?.pixels?.takeIf { it.size == size } ?: ByteArray(size)
                buffer.rewind()
                buffer.get(pixels, 0, minOf(size, buffer.remaining()))
                frame = Frame(format.width, format.height, sourceAspect, pixels)
            }
            frameNo.value++
        }
    }

    override fun freezePictureForTest() {
        frozenAt = stats()?.displayedPictures ?: 0
    }

    override fun open(request: StreamRequest, bufferMs: Int, options: VideoEngine.Options, startAtS: Long) {
        problem = null
        frozenAt = null
        val opts = buildList {
            add(":network-caching=$bufferMs")
            add(":file-caching=$bufferMs")
            if (startAtS > 0) add(":start-time=$startAtS")
            request.header("User-Agent")?.let { add(":http-user-agent=$it") }
            request.header("Referer")?.let { add(":http-referrer=$it") }
            add(":sub-text-scale=${options.captionScale}")
            if (options.captionBox) add(":freetype-background-opacity=160")
            if (options.audioLanguage.isNotBlank()) add(":audio-language=${options.audioLanguage}")
            if (options.autoCaptions && options.subtitleLanguage.isNotBlank()) add(":sub-language=${options.subtitleLanguage}")
        }
        if (!player.media().play(request.url, *opts.toTypedArray())) problem = VideoEngine.PLAYER_ERROR
    }

    private fun StreamRequest.header(name: String) =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.takeIf { it.isNotBlank() }

    override fun stop() {
        player.controls().stop()
        problem = null
        frozenAt = null
        synchronized(lock) { frame = null }
        frameNo.value++
    }

    override fun setPaused(paused: Boolean) = player.controls().setPause(paused)
    override fun playing(): Boolean = player.status().isPlaying
    override fun position(): Long = player.status().time().coerceAtLeast(0)
    override fun length(): Long = player.status().length().coerceAtLeast(0)
    override fun seekable(): Boolean = player.status().isSeekable

    override fun seek(ms: Long, knownLength: Long) {
        if (length() <= 0 && knownLength > 0) player.controls().setPosition((ms.toDouble() / knownLength).toFloat().coerceIn(0f, 1f))
        else player.controls().setTime(ms.coerceAtLeast(0))
    }

    override fun setVolume(percent: Int) {
        volume = percent.coerceIn(0, 100)
        player.audio().setVolume(volume)
    }

    override fun stats(): VideoEngine.Stats? {
        if (!player.media().isValid) return null
        val s = player.media().info().statistics() ?: return null
        val shown = frozenAt?.coerceAtMost(s.picturesDisplayed()) ?: s.picturesDisplayed()
        val read = s.inputBytesRead().toLong() and 0xffffffffL
        return VideoEngine.Stats(
            displayedPictures = shown,
            decodedVideo = s.decodedVideo(),
            lostPictures = s.picturesLost(),
            playedAudioBuffers = s.audioBuffersPlayed(),
            decodedAudio = s.decodedAudio(),
            description = "(pictures $shown shown, ${s.picturesLost()} lost, ${s.decodedVideo()} decoded; " +
                "sound ${s.audioBuffersPlayed()} played, ${s.decodedAudio()} decoded; ${read / 1024} KB read)",
            readBytes = read,
        )
    }

    override fun streamFacts(): VideoEngine.StreamFacts? {
        if (!player.media().isValid) return null
        val info = player.media().info()
        val video = info.videoTracks().firstOrNull { it.width() > 0 }?.let {
            StreamBadges.Video(
                codec = it.codecName()?.trim()?.lowercase()?.takeIf(String::isNotEmpty),
                width = it.width(),
                height = it.height(),
                fps = if (it.frameRate() > 0 && it.frameRateBase() > 0) it.frameRate().toDouble() / it.frameRateBase() else null,
                bitrateKbps = (it.bitRate() / 1000).takeIf { kbps -> kbps > 0 },
            )
        }
        val chosen = player.audio().track()
        val audioTracks = info.audioTracks()
        val audio = (audioTracks.firstOrNull { it.id() == chosen } ?: audioTracks.firstOrNull())?.let {
            StreamBadges.Audio(
                codec = it.codecName()?.trim()?.lowercase()?.takeIf(String::isNotEmpty),
                channels = it.channels(),
                sampleRate = it.rate().takeIf { rate -> rate > 0 },
                language = it.language()?.takeIf(String::isNotBlank),
            )
        }
        return if (video == null && audio == null) null else VideoEngine.StreamFacts(video, audio)
    }

    override fun badges(): List<String> = streamFacts()?.let { StreamBadges.of(it.video, it.audio) }.orEmpty()

    // libVLC lists "Disable" as track -1; callers offer "off" themselves, and a selected id below 0 means off.
    override fun audioTracks(): Pair<List<VideoEngine.Track>, Int> =
        player.audio().trackDescriptions().filter { it.id() >= 0 }.map { VideoEngine.Track(it.id(), it.description()) } to player.audio().track()

    override fun subtitleTracks(): Pair<List<VideoEngine.Track>, Int> =
        player.subpictures().trackDescriptions().filter { it.id() >= 0 }.map { VideoEngine.Track(it.id(), it.description()) } to player.subpictures().track()

    override fun setAudioTrack(id: Int) { player.audio().setTrack(id) }
    override fun setSubtitleTrack(id: Int) { player.subpictures().setTrack(id) }

    override fun loadSubtitles(file: File, delayMs: Long) {
        player.media().addSlave(MediaSlaveType.SUBTITLE, file.toPath().toUri().toString(), true)
        player.subpictures().setDelay(delayMs * 1000)
    }

    override fun nudgeSubtitles(byMs: Long): Long {
        val ms = player.subpictures().delay() / 1000 + byMs
        player.subpictures().setDelay(ms * 1000)
        return ms
    }

    override fun release() {
        if (released) return
        released = true
        player.controls().stop()
        player.release()
        synchronized(lock) { frame = null }
    }

    @Composable
    override fun Picture(modifier: Modifier, mode: PictureMode) {
        // Read here, not only in the drawing, so every new picture recomposes and redraws the canvas.
        val shown = frameNo.collectAsState().value
        // Each drawing keeps its own Skia bitmap, refilled when a new picture has come.
        val bitmap = remember { Bitmap() }
        DisposableEffect(bitmap) { onDispose { bitmap.close() } }
        val state = remember { longArrayOf(-1L) }
        Canvas(modifier) {
            val f = synchronized(lock) {
                val f = frame ?: return@Canvas
                if (state[0] != shown) {
                    state[0] = shown
                    val info = ImageInfo(f.width, f.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
                    bitmap.installPixels(info, f.pixels, f.width * 4)
                    drawn++
                }
                f
            }
            drawFrame(bitmap, f.width, f.height, f.aspect, mode)
        }
    }

    private fun DrawScope.drawFrame(bitmap: Bitmap, width: Int, height: Int, aspect: Float, mode: PictureMode) {
        val (dst, src) = place(size, width, height, aspect, mode)
        drawImage(bitmap.asComposeImageBitmap(), src.first, src.second, dst.first, dst.second)
    }

    companion object {
        /**
         * Where a [width]×[height] picture shown at [aspect] lands in [area] for [mode]: the
         * destination and the part of the source it shows, each as an offset and a size.
         * Fit shows it whole, Fill covers the area, Zoom covers it and enlarges by 4/3 (for a
         * picture boxed inside the picture), Wide and Square show it whole at 16:9 and 4:3.
         */
        internal fun place(area: Size, width: Int, height: Int, aspect: Float, mode: PictureMode): Pair<Pair<IntOffset, IntSize>, Pair<IntOffset, IntSize>> {
            val shape = when (mode) {
                PictureMode.Wide -> 16f / 9f
                PictureMode.Square -> 4f / 3f
                else -> if (aspect > 0) aspect else width.toFloat() / height
            }
            // The picture's shown size at scale 1 is its height times its shape.
            val w = height * shape
            val h = height.toFloat()
            val scale = when (mode) {
                PictureMode.Fill -> maxOf(area.width / w, area.height / h)
                PictureMode.Zoom -> maxOf(area.width / w, area.height / h) * 4f / 3f
                else -> minOf(area.width / w, area.height / h)
            }
            val outW = w * scale
            val outH = h * scale
            // What falls outside the area is cropped from the source, centred.
            val visW = minOf(outW, area.width)
            val visH = minOf(outH, area.height)
            val srcW = (width * visW / outW).roundToInt().coerceIn(1, width)
            val srcH = (height * visH / outH).roundToInt().coerceIn(1, height)
            val src = IntOffset((width - srcW) / 2, (height - srcH) / 2) to IntSize(srcW, srcH)
            val dst = IntOffset(((area.width - visW) / 2).roundToInt(), ((area.height - visH) / 2).roundToInt()) to
                IntSize(visW.roundToInt(), visH.roundToInt())
            return dst to src
        }
    }
}

/** The one libVLC instance of the process, found among the system's libraries. */
internal object Vlc {
    val factory: MediaPlayerFactory by lazy {
        // vlcj looks in the usual library folders; Debian keeps libVLC in a folder named after the machine.
        if (System.getProperty("os.name").startsWith("Linux") && System.getProperty("jna.library.path") == null) {
            val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }
            System.setProperty("jna.library.path", "/usr/lib/$arch-linux-gnu")
        }
        val args = listOf("--quiet", "--no-video-title-show", "--no-snapshot-preview", "--no-xlib")
        // A process without a display has no one to hear it either: its sound is played to nowhere.
        MediaPlayerFactory(if (GraphicsEnvironment.isHeadless()) args + "--aout=adummy" else args)
    }

    /** libVLC's own version string, e.g. "3.0.21 Vetinari". */
    fun version(): String = factory.application().version()
}
