/*
 * Draws a live programme progress bar and the player options menu, plus an icon row for menu
 * entries. Progress turns the current clock time into a fill fraction of a programme's
 * start-to-stop window. PlayerMenu hands its anchor offset and dismiss callback to PlayerOptions.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

// ── Renderer ─────────────────────────────────────────────────────────────

@Composable
fun Progress(p: SourceProgramme, modifier: Modifier) {
    // Dividing milliseconds by 1000 gives whole seconds, the unit compared against p.start and
    // p.stop below.
    val now = nowMillis() / 1000
    // Clamping to at least 1 keeps the divisor positive when stop equals or precedes start.
    val span = (p.stop - p.start).coerceAtLeast(1)
    // With start 1000, stop 4600 and now 2800, this gives 1800/3600 = 0.5, a half-filled bar;
    // times outside the window clamp to 0 or 1.
    val frac = ((now - p.start).toFloat() / span).coerceIn(0f, 1f)
    Box(
        modifier.height(3.dp).clip(Hq.Shapes.pill)
            .background(Color(0x33FFFFFF)),
    ) { Box(Modifier.fillMaxWidth(frac).height(3.dp).background(Hq.Brand.gradient)) }
}

@Composable
internal fun PlayerMenu(
    app: AppState, channel: SourceChannel, paused: Boolean, at: IntOffset,
    onDismiss: () -> Unit,
) {
    // The menu is the player options panel, anchored at the given offset.
    PlayerOptions(app, at, onDismiss)
}

@Composable
private fun MenuItem(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Hq.Colors.accent, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(14.dp))
        // Weight 1 gives the text the width left after the 18dp icon and 14dp spacer.
        Column(Modifier.weight(1f)) {
            Text(title, style = Hq.Type.body)
            // A null subtitle leaves a single title line.
            if (subtitle != null) Text(subtitle, style = Hq.Type.caption, color = Hq.Colors.textTertiary)
        }
    }
}
