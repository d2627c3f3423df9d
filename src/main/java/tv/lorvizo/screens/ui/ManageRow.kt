/*
 * Draws one toggleable list entry: a tappable header with an optional number, lock icon, title,
 * optional second line and an on/off switch, then a row of caller-supplied buttons and a thin
 * divider. One interaction source is shared by the hover tracking on the whole block and the click
 * on the header. Hovering anywhere tints the block, while only the header calls onSwitch. The
 * switch is drawn purely from shown, so the knob only moves when the caller changes that value in
 * response to onSwitch.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ManageRow(
    title: String,
    line: String?,
    shown: Boolean,
    locked: Boolean,
    number: Int? = null,
    onSwitch: () -> Unit,
    buttons: @Composable () -> Unit,
) {
    // Remembered so the same source survives recomposition; a fresh one each time would drop the
    // hover state.
    val its = remember { MutableInteractionSource() }
    // Read from the same source that hoverable and clickable report to below.
    val hover = hovered(its)
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (hover) Hq.Colors.hover else Color.Transparent)
            .hoverable(its)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(interactionSource = its, indication = null) { onSwitch() }
                .padding(start = 14.dp, top = 10.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The number sits in a fixed 40dp column so titles line up across numbered rows.
            if (number != null) Txt("$number", Hq.Type.number, Modifier.width(40.dp))
            if (locked) Icon(Icons.Rounded.Lock, 14.dp, modifier = Modifier.padding(end = 6.dp))
            // weight(1f) gives the text all the width left beside the switch, and 0.55 alpha dims
            // entries that are switched off without hiding them.
            Column(Modifier.weight(1f).alpha(if (shown) 1f else 0.55f)) {
                Txt(title, Hq.Type.body)
                if (line != null) Txt(line, Hq.Type.callout, lines = 2)
            }
            // Switch track; the knob sits at the end when shown, at the start otherwise.
            Box(
                Modifier
                    .size(36.dp, 20.dp)
                    .clip(Hq.Shapes.pill)
                    .background(
                        if (shown) Hq.Colors.accent else Color(0x33FFFFFF)
                    )
                    .padding(2.dp),
                contentAlignment = if (shown) Alignment.CenterEnd else Alignment.CenterStart,
            ) {
                Box(
                    Modifier
                        .size(16.dp)
                        .clip(Hq.Shapes.pill)
                        .background(Color.White)
                )
            }
        }
        // The 54dp start inset is the 14dp header padding plus the 40dp number column, so the
        // buttons start under the title when a number is shown.
        Row(
            Modifier.padding(
                start = if (number != null) 54.dp else 14.dp,
                top = 6.dp,
                bottom = 10.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) { buttons() }
    }
    // The divider is emitted after the Column rather than inside it, so it is laid out as a
    // sibling in the caller's container, inset 14dp at the start.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp)
            .height(1.dp)
            .background(Hq.Colors.hairline)
    )
}
