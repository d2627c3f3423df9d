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

/**
 * A menu row. [selected] ticks it (callers name it either way), a disabled row is dimmed and
 * ignores clicks, a [danger] row reads red and an [accent] one in the accent. The click goes to
 * [onClick], or to [action] when only that is given.
 */
@Composable
fun MenuItem(
    label: String,
    icon: ImageVector? = null,
    checked: Boolean = false,
    selected: Boolean = checked,
    enabled: Boolean = true,
    danger: Boolean = false,
    accent: Boolean = false,
    action: (() -> Unit)? = null,
    onClick: () -> Unit = action ?: {},
) = MenuRow(label, selected, enabled, danger, accent, onClick) { hovered ->
    if (icon != null) Icon(icon, size = 16.dp, tint = if (hovered) Color.White else Hq.Colors.textSecondary)
}

/** A menu row whose [leading] slot draws its own mark. */
@Composable
fun MenuItem(label: String, onClick: () -> Unit, leading: @Composable () -> Unit) =
    MenuRow(label, false, true, false, false, onClick) { leading() }

/** A menu row with its icon first. */
@Composable
fun HqMenuItem(icon: ImageVector?, label: String, enabled: Boolean = true, danger: Boolean = false, onClick: () -> Unit) =
    MenuItem(label, icon, enabled = enabled, danger = danger, onClick = onClick)

/** A plain menu row, ticked when [selected]. */
@Composable
fun HqMenuItem(label: String, selected: Boolean = false, onClick: () -> Unit) =
    MenuItem(label, selected = selected, onClick = onClick)

/** A plain menu row; [warn] makes it read red. */
@Composable
fun HqItem(label: String, warn: Boolean = false, onClick: () -> Unit) = MenuItem(label, danger = warn, onClick = onClick)

/** A menu row with an icon. */
@Composable
fun MenuActionRow(icon: ImageVector, title: String, onClick: () -> Unit) = MenuItem(title, icon, onClick = onClick)

@Composable
private fun MenuRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    danger: Boolean,
    accent: Boolean,
    onClick: () -> Unit,
    mark: @Composable (hovered: Boolean) -> Unit,
) {
    // Remembered so hover state survives recomposition; the same source feeds both hoverable and
    // clickable, so the hover background follows this row, and indication = null leaves that
    // background as the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered = hovered(interaction) && enabled
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(Hq.Shapes.control)
            .background(if (hovered) Hq.Colors.accent.copy(alpha = 0.8f) else Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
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
            } else {
                // leading icon (or mark) for normal menu items
                mark(hovered)
            }
        }
        // While hovered, label and icon switch to white to stand out on the accent background.
        Txt(label, Hq.Type.body,
            color = when {
                hovered -> Color.White
                !enabled -> Hq.Colors.textTertiary
                danger -> Hq.Colors.danger
                accent -> Hq.Colors.accent
                else -> Hq.Colors.textPrimary
            })
    }
}
