package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun MenuItem(label: String, icon: ImageVector? = null, checked: Boolean = false, onClick: () -> Unit) {
    // Remembered so hover state survives recomposition; the same source feeds both hoverable and
    // clickable, so the hover background follows this row, and indication = null leaves that
    // background as the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered = hovered(interaction)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(Hq.Shapes.control)
            .background(if (hovered) Hq.Colors.accent.copy(alpha = 0.8f) else Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading check column: render a small checkmark for selected items and keep
        // spacing for unselected ones so labels remain aligned.
        Box(modifier = Modifier.width(18.dp), contentAlignment = Alignment.Center) {
            // A checked item shows the checkmark instead of its icon, so an item never shows both.
            if (checked) {
                Icon(Icons.Rounded.Check, size = 16.dp,
                    tint = Hq.Colors.textPrimary)
            } else if (icon != null) {
                // leading icon for normal menu items
                Icon(icon, size = 16.dp,
                    tint = if (hovered) Color.White else Hq.Colors.textSecondary)
            }
        }
        // While hovered, label and icon switch to white to stand out on the accent background.
        Txt(label, Hq.Type.body,
            color = if (hovered) Color.White else Hq.Colors.textPrimary)
    }
}
