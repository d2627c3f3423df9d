/*
 * Fills a caller-sized badge with a colour chosen by name through profileColour, and centres the
 * profile's initial in text scaled to the badge size.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

// Round badge showing the first letter of a profile name on its profile colour.
@Composable
fun ProfileDot(name: String, color: String, size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(Hq.Shapes.pill)
            .background(profileColour(color)),
        contentAlignment = Alignment.Center,
    ) {
        // Trimming first means " ana" gives "A"; a blank name gives an empty initial, so only the
        // colour shows.
        val initial = name.trim().take(1).uppercase()
        // The font size follows the badge: a 40dp badge gets 40 × 0.42 = 16.8sp text.
        Txt(
            initial,
            Hq.Type.headline.copy(fontSize = (size.value * 0.42f).sp),
            color = Color.Black.copy(alpha = 0.78f),
        )
    }
}

/**
 * Matching is case-insensitive, so "Teal" matches "teal"; any unlisted name, including an empty
 * one, gets the final fallback colour.
 */
fun profileColour(name: String): Color = when (name.lowercase()) {
    "lime" -> Color(0xFFA6E05A)
    "amber" -> Color(0xFFFFB547)
    "rose" -> Color(0xFFFF6FB1)
    "sky" -> Color(0xFF5AB8FF)
    "teal" -> Color(0xFF4FD1C5)
    "coral" -> Color(0xFFFF7A6B)
    "slate" -> Color(0xFFA9B4C8)
    else -> Color(0xFF9B7BFF)
}
