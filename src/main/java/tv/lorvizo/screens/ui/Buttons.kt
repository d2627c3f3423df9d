/*
 * Two pill-shaped, clickable Compose buttons: one shows only an icon and one shows a text label.
 * Each button remembers its own interaction source and gives it to both hoverable and clickable,
 * so the hover flag and the clicks come from one source. That flag picks the background and
 * content colours. Clicks draw no ripple because indication is null.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hint

@Composable
fun IconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    size: Dp = 36.dp,
    active: Boolean = false,
) {
    // Remembering keeps the same source across recompositions, so hover state is not lost when the
    // button redraws.
    val interaction = remember { MutableInteractionSource() }
    val hot = hovered(interaction)
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(size)
            .hinted(null)
            .clip(Hq.Shapes.pill)
            .background(
                when {
                    // Active is checked first, so an active button keeps its accent fill even
                    // while hovered.
                    active -> Hq.Colors.accent.copy(alpha = 0.35f)
                    hot -> Color(0x33FFFFFF)
                    else -> Color.Transparent
                },
            )
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClickLabel = label, onClick = onClick),
    ) {
        // The icon is sized relative to the box, so the default 36.dp gives a 19.8.dp icon.
        Icon(icon, tint = if (active || hot) Hq.Colors.textPrimary else Hq.Colors.textSecondary, size = size * 0.55f)
    }
}

@Composable
fun PillButton(
    label: String,
    onClick: () -> Unit,
    primary: Boolean = true,
    enabled: Boolean = true,
    hint: Hint? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    // A disabled button never counts as hot, so it never shows the hover highlight.
    val hot = hovered(interaction) && enabled
    // The accessibility click label is the hint's ok text when present, otherwise the label.
    // Padding comes last, so it sits inside the clipped, coloured pill.
    Box(
        modifier = Modifier
            .clip(Hq.Shapes.pill)
            .background(
                when {
                    // Primary alpha falls back in order: 0.3 when disabled, 1 when hovered, 0.85
                    // otherwise.
                    primary -> Hq.Colors.accent.copy(alpha = if (!enabled) 0.3f else if (hot) 1f else 0.85f)
                    hot -> Color(0x26FFFFFF)
                    else -> Color(0x14FFFFFF)
                },
            )
            .hinted(hint)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClickLabel = hint?.ok ?: label, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        Txt(label, Hq.Type.headline, color = if (primary) Color.White else Hq.Colors.textPrimary)
    }
}
