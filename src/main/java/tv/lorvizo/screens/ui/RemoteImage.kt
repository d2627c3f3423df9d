package tv.lorvizo.screens.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import tv.lorvizo.source.StandIn

/**
 * A remote logo when present, otherwise the stand-in gradient from [standInBrush] with
 * [title] drawn on top when it is not empty and [showTitle] is set.
 */
@Composable
internal fun RemoteImage(
    url: String?,
    modifier: Modifier,
    scale: ContentScale = ContentScale.Crop,
    title: String = "",
    showTitle: Boolean = true,
) {
    val img = rememberLogo(url)
    if (img != null) {
        Image(img, contentDescription = null, modifier = modifier, contentScale = scale)
    } else {
        // Used whenever rememberLogo yields no image, so the space keeps its size and a tint taken
        // from the title.
        Box(modifier.background(standInBrush(title)), contentAlignment = androidx.compose.ui.Alignment.Center) {
            if (title.isNotEmpty() && showTitle) {
                Txt(title, Hq.Type.headline, modifier = Modifier.padding(10.dp), lines = 3)
            }
        }
    }
}

// Gradient from the title's tint to a darker shade of the same tint.
fun standInBrush(title: String): Brush {
    val tint = Color(StandIn.tint(title))
    // Scaling each channel by the 0.45 alpha gives an opaque shade at 45% brightness, so red 1.0
    // becomes 0.45.
    val dark = tint.copy(alpha = 0.45f).let { Color(it.red * it.alpha, it.green * it.alpha, it.blue * it.alpha) }
    return Brush.linearGradient(listOf(tint, dark))
}

@Composable
internal fun RowTitle(title: String, trailing: String? = null) {
    Row(
        Modifier.padding(start = 2.dp, top = 14.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Txt(title, Hq.Type.headline)
        // The two leading spaces separate the caption from the title, and bottom alignment lines
        // up the two text sizes along their lower edge.
        if (trailing != null) Txt("  $trailing", Hq.Type.caption)
    }
}
