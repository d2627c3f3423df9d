package tv.lorvizo.screens.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.appPicture
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.words.W

// The boot screen: solid background, the brand logo gradient-flashing almost
// continuously (a magenta-coral sweep clipped to the logo), then fading out
// as the guide takes over.

/** Shown at most once per process. */
private var shownThisRun = false

/** Splash logo width. */
private val SPLASH_LOGO_WIDTH = 360.dp

/** Minimum / maximum splash durations, ms. */
private const val MIN_MS = 1_000L
private const val MAX_MS = 8_000L

/** After this long, show a connecting line under the logo. */
private const val STATUS_AFTER_MS = 3_000L

/** The launch background color (11,12,16) as plain RGB. */
val LAUNCH_BACKGROUND_RGB: Triple<Int, Int, Int> = Triple(0x0B, 0x0C, 0x10)

/** The boot screen: logo over the solid background, blocking card hints while
 *  it's up, fading out once a live tile is playing (or landing's content is
 *  ready). */
@Composable
fun Splash(app: AppState) {
    var visible by remember { mutableStateOf(!shownThisRun) }
    // Starts equal to `visible` so hints are blocked from the first frame, before any effect runs.
    var blocksHints by remember { mutableStateOf(visible) }
    var slow by remember { mutableStateOf(false) }
    val catalogState by app.catalog.state.collectAsState()
    val status by app.live.status.collectAsState()

    // The timed exit: show the status line after STATUS_AFTER_MS, fade at
    // MAX_MS at the latest. shownThisRun flips before the timed wait so a
    // later remount never re-shows it.
    LaunchedEffect(Unit) {
        // A remount after the first showing starts hidden and must not restart the timers.
        if (!visible) return@LaunchedEffect
        // Set before any delay, so a cancelled first showing still counts as shown.
        shownThisRun = true
        val started = nowMillis()
        delay(STATUS_AFTER_MS)
        slow = true
        // Waits for whatever remains of MAX_MS since `started`, so the fade lands near 8 s
        // whatever the status delay took. Example: status at 3,010 ms leaves a 4,990 ms wait.
        // Clamped at zero if the first delay overran.
        delay((MAX_MS - (nowMillis() - started)).coerceAtLeast(0))
        visible = false
    }

    // Early exit once the tile plays (or landing has content): honored only
    // after the minimum display time.
    val ready = splashReady(app, catalogState, status)
    // Keyed on `ready`: if it turns false within MIN_MS, this wait is cancelled and the splash
    // stays. The minimum counts from `ready`, not from mount.
    LaunchedEffect(ready) {
        if (ready && visible) {
            delay(MIN_MS)
            visible = false
        }
    }

    // Card hints are blocked while the splash is up and dropped a beat after
    // the exit fade starts.
    LaunchedEffect(visible) {
        if (visible) {
            blocksHints = true
        } else {
            // Matches the 450 ms fade-out. A return to visible cancels this wait, so hints stay
            // blocked.
            delay(450)
            blocksHints = false
        }
    }

    if (blocksHints) BlockHints()

    // A zero-length enter shows the logo on the first frame.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(0)),
        exit = fadeOut(tween(450)),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Hq.Colors.background),
            contentAlignment = Alignment.Center,
        ) {
            ShimmerLogo(Modifier.width(SPLASH_LOGO_WIDTH))

            if (slow) {
                // Sits below the logo: half its height (360 / 3.458 / 2 ≈ 52 dp) plus 36 dp, about
                // 88 dp from centre.
                Txt(
                    text = splashLine(app, catalogState),
                    style = Hq.Type.callout,
                    modifier = Modifier.offset(y = SPLASH_LOGO_WIDTH / 3.4582133f / 2 + 36.dp),
                    color = Hq.Colors.textTertiary,
                )
            }
        }
    }
}

/** Ready once the boot path has content: a tile is playing or failed, the
 *  user or setup gates the flow showing something else, or the catalog has
 *  failed or is ready with nothing left to wait for. */
internal fun splashReady(
    app: AppState,
    state: Catalog.State,
    status: LiveSession.Status,
): Boolean {
    if (app.whosWatching || app.needsSetup) return true
    // With a channel tuned, only its playback decides; catalog state is ignored.
    if (app.live.channel != null) {
        return when (status) {
            is LiveSession.Status.Playing, is LiveSession.Status.Failed -> true
            else -> false
        }
    }
    if (state is Catalog.State.Failed) return true
    return state is Catalog.State.Ready && !app.landingWaits
}

/** The status line under the logo. */
private fun splashLine(app: AppState, state: Catalog.State): String = when {
    app.live.channel != null -> W.home.tuning(app.live.channel?.name ?: "")
    state is Catalog.State.Loading -> app.current?.name?.let { W.home.connectingTo(it) }
        ?: "${state.step}…"
    else -> W.home.starting
}

/**
 * The logo, almost continuously gradient-flashed: a magenta→coral sweep
 * clipped to the lockup's own alpha (`BlendMode.SrcAtop` over an
 * offscreen-composited layer) — lit only while it crosses the logo.
 * Width-bounded with the lockup's aspect ratio.
 */
@Composable
private fun ShimmerLogo(modifier: Modifier) {
    val t = rememberInfiniteTransition()
    // The flash travels offset -0.6 → 1.6 of the width, back to back with no
    // rest, 2.4s per loop.
    val sweep by t.animateFloat(
        initialValue = -0.6f,
        targetValue = 1.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(2_400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
    )
    val brand = appPicture("hq/brand_logo_light.png")
    Image(
        painter = brand,
        contentDescription = "Lumenvale",
        contentScale = ContentScale.Fit,
        modifier = modifier
            .aspectRatio(3.4582133f)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                // The logo is drawn first so SrcAtop paints the sweep only where the logo has
                // alpha. The offscreen layer keeps the background out of that destination.
                drawContent()
                // The band spans cx ± 0.25 of the width, so at -0.6 it sits wholly left of the
                // logo and at 1.6 wholly right. Only cx in -0.25..1.25 lights it: 1.5 of 2.2 per
                // loop, about 1.64 s lit and 0.76 s dark.
                val cx = size.width * sweep
                // The offscreen flush then multiplies by the lockup's own alpha.
                drawRect(
                    brush = Brush.linearGradient(
                        0f to Color.Transparent,
                        0.45f to Hq.Brand.magenta.copy(alpha = 0.55f),
                        0.55f to Hq.Brand.coral.copy(alpha = 0.55f),
                        1f to Color.Transparent,
                        start = Offset(cx - size.width * 0.25f, 0f),
                        end = Offset(cx + size.width * 0.25f, size.height),
                    ),
                    blendMode = BlendMode.SrcAtop,
                )
            },
    )
}
