package tv.lorvizo.screens.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.compat.appPicture
import tv.lorvizo.screens.compat.isRightToLeft

/** Aspect ratio of the brand logo image. */
const val LOGO_ASPECT: Float = 3.4582133f

/** Monogram tints. */
private val MONOGRAM_COLORS: List<Color> = listOf(
    Color(0xFF3A2F6B),
    Color(0xFF5A2D5E),
    Color(0xFF6B2F45),
    Color(0xFF2F4A6B),
    Color(0xFF2F5E5A),
    Color(0xFF4A5A2F),
    Color(0xFF6B4A2F),
    Color(0xFF45306B),
)

/** Dark plate colour. */
private val DARK_PLATE = Color(0xFF23262E)
/** Light plate colour. */
private val LIGHT_PLATE = Color(0xFFE9E9EE)

const val NEAR_END: Int = 3

/** Brand logo, fitted to its aspect ratio. */
@Composable
fun Logo(modifier: Modifier = Modifier) {
    // aspectRatio derives the missing dimension from the other, so a 345.8 dp wide logo gets a
    // height of 100 dp.
    Image(
        painter = appPicture("hq/brand_logo_light.png"),
        contentDescription = "Sample Channel",
        modifier = modifier.aspectRatio(LOGO_ASPECT),
        contentScale = ContentScale.Fit,
    )
}

/** A BasicText that ellipsizes by default. */
@Composable
fun Txt(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    lines: Int = 1,
    maxLines: Int = lines,
) {
    // An unspecified color keeps whatever color the style already carries.
    val effective = if (color == Color.Unspecified) style else style.copy(color = color)
    // Under a right-to-left layout, direction and alignment are pinned from the text itself.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Under an Ltr layout the style is used as given, with Start and End still relative.
    val laidOutStyle = if (isRtl) effective.laidOutFor(text) else effective
    BasicText(
        text = text,
        modifier = modifier,
        style = laidOutStyle,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * Pins the text direction from the characters of [text] and turns start/end alignment into
 * absolute sides (unspecified or start becomes right, end becomes left).
 */
private fun TextStyle.laidOutFor(text: String): TextStyle {
    // A single character for which isRightToLeft() holds makes the whole string Rtl; an empty
    // string or one with no such character gets Ltr.
    val hasArabic = text.any { it.isRightToLeft() }
    // Start and Unspecified become Right even when the text itself is Ltr, so a Latin-only string
    // under an Rtl layout reads left to right but is right-aligned. Center, Justify, Left and
    // Right pass through unchanged.
    return copy(
        textDirection = if (hasArabic) TextDirection.Rtl else TextDirection.Ltr,
        textAlign = if (textAlign == TextAlign.Unspecified || textAlign == TextAlign.Start) TextAlign.Right else if (textAlign == TextAlign.End) TextAlign.Left else textAlign,
    )
}

@Composable
fun Icon(icon: ImageVector, size: Dp = 18.dp, tint: Color = Hq.Colors.textSecondary, modifier: Modifier = Modifier) {
    // The null description marks the icon as decorative, so accessibility services skip it.
    Image(
        imageVector = icon,
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

/** Whether the pointer currently hovers over the element bound to [interaction]. */
@Composable
fun hovered(interaction: MutableInteractionSource): Boolean = interaction.collectIsHoveredAsState().value

/** Receiver form of [hovered]. */
@Composable
@JvmName("hoveredOf")
fun MutableInteractionSource.hovered(): Boolean = hovered(this)
