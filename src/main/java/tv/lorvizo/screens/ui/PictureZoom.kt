package tv.lorvizo.screens.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt
import tv.lorvizo.screens.player.VideoEngine

/**
 * The animated whole-screen picture switch. Growing, a video rectangle tweens from the square's
 * on-screen rect to the whole window while a black scrim fades in. Shrinking, the scrim fades out and
 * the rectangle glides from the whole window to the square.
 *
 * A shrink may not know the square's rect yet when it starts, so [run] waits for a fresh measurement,
 * bounded by [MEASURE_WAIT_MS] so it can never hang.
 */
class PictureZoom(private val reduceMotion: Boolean = false) {

    /** The square's on-screen rect: where a grow starts and a shrink lands. */
    var spot: Rect? by mutableStateOf(null)

    /** Whether the square is on screen just now. A grow does not start while it is off. */
    internal var onScreen by mutableStateOf(false)

    /** Set by the host to identify the square that reports [spot]. */
    internal var spotOwner: Any? = null

    /** Counts the square's measurements, so a shrink can tell a fresh reading from the one it started
     *  with. Snapshot state, so the wait in [run] can observe it. */
    internal var measured by mutableStateOf(0)

    /**
     * Read by the host; set only in begin and cleared in run's finally block.
     */
    var growing by mutableStateOf(false)
        private set

    /** Set only by a shrink; a grow uses [growing]. */
    private var shrinking by mutableStateOf(false)
    private val progress = Animatable(0f)
    private var from = Rect.Zero
    private var to = Rect.Zero
    /**
     * False until the first begin, which records the starting state without animating.
     */
    private var started = false

    /** What the square read when the morph began, so a shrink can tell the new reading from the old. */
    private var measuredBefore = 0
    /**
     * True only for a shrink; it flips the scrim's fade from p to 1 - p.
     */
    private var clearing = false

    /**
     * Begin a morph toward [filled].
     *
     * The first call does nothing, so only a change after that animates.
     */
    fun begin(filled: Boolean, window: Rect) {
        if (!started) {
            started = true
            return
        }
        val landing = spot
        if (filled) {
            // A grow needs the square on screen and measured to start from.
            if (!onScreen || landing == null) return
            from = landing
            to = window
            clearing = false
            growing = true
        } else {
            // A shrink starts at the whole window; run() may retarget it to the square once measured.
            from = window
            // from equals to here, so if no fresh measurement arrives, Overlay sees no travel and
            // only the scrim fades.
            to = window
            clearing = true
            measuredBefore = measured
            shrinking = true
        }
    }

    /** Run the current morph, if any. */
    suspend fun run() {
        if (!growing && !shrinking) return
        // Each morph restarts from 0, so a grow that follows a shrink does not begin at the old
        // end value of 1.
        progress.snapTo(0f)
        try {
            if (shrinking) {
                // Wait, bounded, for the square to be on screen with a measurement newer than the start.
                val walk = withTimeoutOrNull(MEASURE_WAIT_MS) {
                    // Compares with measuredBefore rather than checking spot, because spot may
                    // still hold the rect from before the switch; only a later measurement counts
                    // as fresh.
                    snapshotFlow { onScreen && measured > measuredBefore }.first { it }
                }
                // With motion reduced the rectangle does not travel, so the target is left as it is.
                if (walk != null && !reduceMotion) {
                    // If spot is null even after a fresh reading, the target stays at the whole
                    // window.
                    spot?.let { to = it }
                }
                progress.animateTo(1f, MOVE)
            } else {
                progress.animateTo(1f, MOVE)
            }
        } finally {
            // Cleared however the morph ends, including on cancellation.
            growing = false
            shrinking = false
        }
    }

    @Composable
    fun Overlay(app: AppState) {
        if (!growing && !shrinking) return
        // Reading progress.value here recomposes the overlay on every animation frame.
        val p = progress.value
        val density = LocalDensity.current
        // With motion reduced the rectangle does not travel: it holds the resting rect.
        val animated = !reduceMotion && to != from
        // Example: from (0,0,100,100) to (0,0,200,200) at p = 0.5 gives (0,0,150,150); p follows
        // the easing, not time.
        val rect = if (animated) lerp(from, to, p) else to
        // The black scrim fades in on a grow and out on a shrink.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = if (clearing) 1f - p else p)))
        // A shrink that does not travel only fades the scrim.
        if (animated || !clearing) {
            Box(Modifier.fillMaxSize(), contentAlignment = AbsoluteAlignment.TopLeft) {
                VideoEngine.Picture(
                    Modifier
                        .absoluteOffset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
                        .size(with(density) { rect.width.toDp() }, with(density) { rect.height.toDp() })
                        .alpha(if (animated) 1f else if (clearing) 1f - p else p)
                        .clip(Hq.Shapes.card),
                    app.pictureMode,
                    app.player,
                )
            }
        }
    }

    companion object {
        /** One easing for both directions, so the scrim and the rectangle move as a single thing. */
        private val MOVE = tween<Float>(350, easing = FastOutSlowInEasing)

        /** Upper bound on how long a shrink waits for the square to report a fresh measurement. */
        private const val MEASURE_WAIT_MS = 300L
    }
}

@Composable
internal fun Modifier.previewSpot(zoom: PictureZoom): Modifier {
    // A fresh token per call site, kept across recompositions and compared by identity to tell
    // which spot owns the claim.
    val me = remember { Any() }

    DisposableEffect(zoom) {
        onDispose {
            // Only the spot that measured last gives up its claim.
            if (zoom.spotOwner === me) {
                zoom.onScreen = false
                zoom.spotOwner = null
            }
        }
    }

    return onGloballyPositioned {
        zoom.spot = it.boundsInWindow()
        // Whichever spot was positioned most recently owns the claim; this runs on every layout
        // move, so measured counts moves too, not only first placements.
        zoom.spotOwner = me
        zoom.onScreen = true
        zoom.measured++
    }
}
