/*
 * A settings row with a title, an optional caption and a pill-shaped toggle, followed by a
 * hairline divider inset 14dp. Clicking anywhere on the row calls onChange with the inverse of
 * `on`. The row keeps no toggle state of its own, so the caller must pass the new value back in as
 * `on`.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hint
import tv.lorvizo.controls.Hints
import tv.lorvizo.words.W

@Composable
fun SwitchRow(title: String, detail: String? = null, on: Boolean, hint: Hint = Hints.setting(on), onHold: (() -> Unit)? = null, onChange: (Boolean) -> Unit) {
    // One interaction source is shared by hovered, hoverable and clickable, so the hover highlight
    // and the click handler see the same pointer events.
    val bg = remember { MutableInteractionSource() }
    val hover = hovered(bg)
    Row(
        // The hint follows the toggle's state, since its default is built from `on`.
        Modifier.fillMaxWidth().hinted(hint, onHold = onHold)
            .background(if (hover) Hq.Colors.hover else Color.Transparent)
            .hoverable(interactionSource = bg)
            // The hold action (right click) is attached before the click handler.
            .then(if (onHold == null) Modifier else Modifier.rightClick(hint.hold ?: W.controls.more) { onHold() })
            .clickable(interactionSource = bg, indication = null, onClickLabel = hint.ok) { onChange(!on) }
            .padding(horizontal = Dp(14f), vertical = Dp(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text all leftover width, so the toggle keeps its fixed size at the
        // end.
        Column(Modifier.weight(1f)) {
            Txt(title, Hq.Type.body)
            // A row's caption may run up to three lines.
            detail?.let { Txt(it, Hq.Type.callout, lines = 3) }
        }
        // The 36x20 track with 2dp padding leaves a 32x16 inner area, so the 16dp knob moves 16dp
        // between start (off) and end (on).
        Box(
            Modifier.size(36.dp, 20.dp).clip(Hq.Shapes.pill)
                .background(if (on) Hq.Colors.accent else Color(0x33FFFFFF))
                .padding(2.dp), contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) { Box(Modifier.size(16.dp).clip(Hq.Shapes.pill).background(Color.White)) }
    }
    // The divider is drawn outside the Row, so it is neither highlighted on hover nor clickable.
    Box(Modifier.fillMaxWidth().padding(start = Dp(14f)).height(1.dp).background(Hq.Colors.hairline))
}
