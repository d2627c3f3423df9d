/*
 * Two compact clickable controls with no ripple: a pill button and a back link with a leading
 * arrow. Each keeps one remembered MutableInteractionSource and passes it to hoverable and
 * clickable, and the value from hovered on that source picks the highlight colour.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SmallButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val h = hovered(src)
    // The fill brightens only when hovered and enabled, so a disabled button keeps the dim fill
    // even under the pointer.
    val enable = h && enabled
    // The alpha comes after background and padding in the chain, so the disabled 0.35 fade applies
    // to the label, not the pill fill.
    Box(
        Modifier.clip(Hq.Shapes.pill)
            .background(if (enable) Color(0x26FFFFFF) else Color(0x14FFFFFF))
            .hoverable(src)
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp).alpha(if (enabled) 1f else 0.35f),
    ) { Txt(label, Hq.Type.callout, color = Hq.Colors.textPrimary) }
}

@Composable
internal fun Back(label: String, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    Row(
        Modifier.clip(Hq.Shapes.control).hoverable(src).clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, 16.dp)
        // Only the label reacts to hover here, switching from secondary to primary text colour,
        // with no background change.
        Txt(label, Hq.Type.callout, color = if (hovered(src)) Hq.Colors.textPrimary else Hq.Colors.textSecondary)
    }
}
