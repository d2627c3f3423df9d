/*
 * Draws a progress bar as stacked 4dp pill layers: a faint full-width track, an optional brighter
 * layer up to the live edge, and the played fraction in the brand gradient, with a marker at the
 * live edge. Taps become a 0..1 fraction passed to onJump when one is given.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.platform.InputStyle

// Playback progress bar with its live-edge marker and tap-to-seek input.
@Composable
internal fun Timeline(
    played: Float,
    liveEdge: Float?,
    onJump: ((Float) -> Unit)?,
    modifier: Modifier,
) {
    // Pixel width from onSizeChanged, in the same units as the tap offset; starting at 1 avoids
    // dividing by zero before the first layout.
    var width by remember { mutableStateOf(1) }
    val touch = LocalInputStyle.current == InputStyle.Touch
    // A taller box under touch input enlarges the tap target while the drawn bar stays 4dp.
    val height = if (touch) 32.dp else 14.dp
    Box(
        modifier
            .height(height)
            .onSizeChanged { width = it.width }
            .then(if (onJump != null) {
                // Keyed on onJump, so a new callback restarts the detector; a tap at x=150 on a
                // 600px bar sends 0.25.
                Modifier.pointerInput(onJump) {
                    // Tap position as a fraction of the bar width
                    detectTapGestures { offset ->
                        onJump((offset.x / width).coerceIn(0f, 1f))
                    }
                }
            } else Modifier),
        contentAlignment = Alignment.CenterStart
    ) {
        // Later children draw on top, so this order keeps the played layer above the live-edge
        // layer and the track.
        Box(Modifier.fillMaxWidth().height(4.dp).clip(Hq.Shapes.pill).background(Color(0x33FFFFFF)))
        if (liveEdge != null) {
            // Up to the live edge
            Box(Modifier.fillMaxWidth(liveEdge).height(4.dp).clip(Hq.Shapes.pill).background(Color(0x55FFFFFF)))
        }
        // Played
        Box(Modifier.fillMaxWidth(played).height(4.dp).clip(Hq.Shapes.pill).background(Hq.Brand.gradient))
        if (liveEdge != null) {
            BoxWithConstraints(Modifier.fillMaxWidth()) { timelineMarker(liveEdge) }
        }
    }
}
