package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hint

/**
 * One row of a side list (groups, channels, programmes, games): [content] from the start,
 * [trailing] at the end (or a chevron when [chevron] is set and nothing trails). A [selected] row
 * is tinted with the accent, an [active] one (the keyboard cursor) and a hovered one lighter;
 * [focuscolors] off keeps the accent out, [alternate] shades the row (the programme on air). The
 * hint bar shows [secondary] or [hint] for OK and [badge] or [hintText] for hold.
 */
@Composable
fun ListRow(
    selected: Boolean = false,
    active: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: String? = null,
    badge: String? = null,
    chevron: Boolean = false,
    focuscolors: Boolean = true,
    alternate: Boolean = false,
    hint: String? = null,
    hintText: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = {},
) {
    val interaction = remember { MutableInteractionSource() }
    val hot = hovered(interaction)
    val ok = secondary ?: hint
    val hold = badge ?: hintText
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .clip(Hq.Shapes.control)
            .background(
                when {
                    selected && focuscolors -> Hq.Colors.accent.copy(alpha = 0.35f)
                    selected || active -> Color(0x26FFFFFF)
                    hot -> Hq.Colors.hover
                    alternate -> Hq.Colors.surfaceRaised
                    else -> Color.Transparent
                },
            )
            .hinted(if (ok != null || hold != null) Hint(ok, hold) else null)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClickLabel = ok, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            content()
        }
        if (trailing != null) trailing()
        else if (chevron) Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, 16.dp)
    }
}
