package tv.lorvizo.screens.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import tv.lorvizo.words.w

@Composable
fun AmbientBackdrop(poster: String?, backdrop: String?, modifier: Modifier = Modifier) {
    val bg = Hq.Colors.background
    // BoxWithConstraints exposes maxWidth and maxHeight for the height rule. With a 960dp by 540dp
    // box, 16:9 gives 540dp, which is within range, so the art fills the full height.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // 16:9 of the width, kept between the showcase height plus 200dp
        // (or the full height, if smaller) and the full height.
        val height = (maxWidth * 9 / 16).coerceIn(
            minOf(SHOWCASE_HEIGHT + 200.dp, maxHeight), maxHeight,
        )
        // The fade is keyed on the backdrop/poster pair. A poster change restarts the fade even
        // when a non-null backdrop means the same image stays on screen.
        Box(Modifier.fillMaxWidth().height(height)) {
            // Cross-fading art: as the focused poster changes, the wash
            // dissolves to the new backdrop instead of snapping.
            Crossfade(
                targetState = backdrop to poster,
                animationSpec = tween(450),
                label = "ambient",
            ) { (bd, fallback) ->
                AsyncImage(
                    model = bd ?: fallback ?: "",
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Readability washes: strong on the reading side, fading out
            // toward the art side; bottom fade into the background colour.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0f to bg.copy(alpha = 0.7f),
                        0.5f to bg.copy(alpha = 0.3f),
                        1f to bg.copy(alpha = 0.05f),
                        startX = if (w.rightToLeft) Float.POSITIVE_INFINITY else 0f,
                        endX = if (w.rightToLeft) 0f else Float.POSITIVE_INFINITY,
                    ),
                ),
            )
            // Drawn over the horizontal wash, so the two stack. Past 0.8 the wash is the solid
            // background colour, so the bottom fifth merges into the screen.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to bg.copy(alpha = 0.2f),
                        0.4f to bg.copy(alpha = 0.35f),
                        0.62f to bg.copy(alpha = 0.85f),
                        0.8f to bg,
                    ),
                ),
            )
        }
    }
}
