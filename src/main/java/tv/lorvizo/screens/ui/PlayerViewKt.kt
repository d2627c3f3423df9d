package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

// Stores the measured timeline width, never less than 1 px.
private fun onTimelineMeasured(widthState: MutableState<Int>, size: IntSize) {
    // A zero width becomes 1, so any division by this width cannot divide by zero.
    widthState.value = size.width.coerceAtLeast(1)
}

// A thin accent tick at the given fraction of the timeline's width.
@Composable
internal fun BoxWithConstraintsScope.timelineMarker(fraction: Float) {
    // Shifting left by 1.dp centres the 2.dp tick on the point: fraction 0.5 of 300.dp spans 149
    // to 151.dp. Fraction is not clamped, so 0 sits half past the left edge.
    Box(
        Modifier
            .offset(x = maxWidth * fraction - 1.dp)
            .width(2.dp)
            .height(12.dp)
            .background(Hq.Colors.accent),
    )
}
