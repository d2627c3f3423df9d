package tv.lorvizo.screens.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Small outlined label. */
@Composable
fun Badge(text: String) {
    Box(
        Modifier
            .border(1.dp, Color(0x40FFFFFF), Hq.Shapes.control)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) { Txt(text, Hq.Type.caption, color = Hq.Colors.textSecondary) }
}

/**
 * Indeterminate loading mark: an arc rotating around a faint ring.
 * Renders a [size]-squared Spacer while waiting so layouts don't jump.
 */
@Composable
fun LoadingMark(size: Dp = 20.dp, modifier: Modifier = Modifier) {
    // Only turn the arc on if we're still waiting after 500 ms; until then hold an invisible
    // placeholder of the same size.
    var shown by remember { mutableStateOf(false) }
    // Runs once per entry into composition. If the mark leaves within 500 ms, the delay is
    // cancelled and the arc never draws.
    LaunchedEffect(Unit) { delay(500); shown = true }
    // Returning here means the infinite transition only starts once shown. The placeholder takes
    // the same modifier, so its size matches.
    if (!shown) { Spacer(modifier.size(size)); return }
    val transition = rememberInfiniteTransition()
    // Because 360° equals 0°, Restart loops without a visible jump. The arc turns about 257° per
    // second.
    val turn = transition.animateFloat(
        0f,
        360f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
    )
    Canvas(modifier.size(size).rotate(turn.value)) {
        val stroke = 2.25.dp.toPx()
        // The stroke is centred on the path, so insetting the oval by half a stroke keeps it
        // inside the canvas. At density 2, the stroke is 4.5 px and the pad is 2.25 px.
        val pad = stroke / 2
        // Faint full ring so it reads as a spinner even frame-by-frame; bright arc on top.
        drawArc(Hq.Colors.hairline, 0f, 360f, false, Offset(pad, pad), Size(this.size.width - stroke, this.size.height - stroke), style = Stroke(stroke))
        // A 70° arc from -60° to 10°. Round caps extend each end by half the stroke width.
        drawArc(Hq.Accent.Teal.color, -60f, 70f, false, Offset(pad, pad), Size(this.size.width - stroke, this.size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
    }
}
