/*
 * Draws one settings row in Compose: a title column that takes the spare width, an optional value,
 * a trailing icon, and then a 1 dp inset separator. One interaction source feeds both the hover
 * highlight and the click handling. When choices are given, a tap sets the local menuOpen state,
 * which shows an HqMenu listing them. Picking an item reports its index through onChoose and
 * closes the menu. Without choices, a tap runs onClick, and a row with neither is not clickable.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hints

/**
 * A settings row: a title, optional detail line, an optional trailing value, and a chevron or chooser
 * when tappable, over a hairline separator.
 */
@Composable
fun SettingRow(title: String, detail: String? = null, value: String? = null, choices: List<String> = emptyList(), onChoose: ((Int) -> Unit)? = {}, danger: Boolean = false, onClick: (() -> Unit)? = null) {
    // The same source is passed to hoverable and clickable below, so hover and press are tracked
    // together.
    val interaction = remember { MutableInteractionSource() }
    val hover = hovered(interaction)
    var menuOpen by remember { mutableStateOf(false) }
    // Rows with neither choices nor onClick get no click handling and no hover background.
    val clickable = choices.isNotEmpty() || onClick != null
    // A hint is attached only for chooser rows or for tappable rows that also show a value; plain
    // navigation rows get none.
    val rowHint = if (choices.isNotEmpty() || (onClick != null && value != null)) Hints.setting() else null
    // The click label falls back to the title when there is no hint.
    val rowLabel = rowHint?.ok ?: title
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .hinted(rowHint)
                .background(if (hover && clickable) Hq.Colors.hover else Color.Transparent)
                .hoverable(interaction)
                // With choices a tap opens the chooser, otherwise it runs onClick.
                .let { if (clickable) it.clickable(interactionSource = interaction, indication = null, onClickLabel = rowLabel, onClick = remember(choices, onClick) { { if (choices.isNotEmpty()) menuOpen = true else onClick?.invoke() } }) else it }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the text column take the leftover width, which pushes the value and
            // icon to the end.
            Column(Modifier.weight(1f)) {
                Txt(title, Hq.Type.body, color = if (danger) Hq.Colors.danger else Hq.Colors.textPrimary)
                if (detail != null) Txt(detail, Hq.Type.callout, lines = 3)
            }
            if (value != null) {
                Spacer(Modifier.width(12.dp))
                Txt(value, Hq.Type.body, color = Hq.Colors.textSecondary)
            }
            when {
                choices.isNotEmpty() -> Icon(Icons.Rounded.UnfoldMore, 16.dp, Hq.Colors.textTertiary, Modifier.padding(start = 4.dp))
                onClick != null -> Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, 18.dp, Hq.Colors.textTertiary, Modifier.padding(start = 4.dp))
            }
        }
        if (menuOpen) {
            HqMenu(at = IntOffset(0, 40), onDismiss = { menuOpen = false }) {
                // An item is marked selected when its text equals the displayed value, so
                // duplicate choice strings would all be marked.
                val current = value
                choices.forEachIndexed { index, choice ->
                    HqMenuItem(choice, selected = choice == current) { onChoose?.invoke(index); menuOpen = false }
                }
            }
        }
    }
    // The separator sits outside the Box and is inset 14 dp to line up with the row's horizontal
    // padding.
    Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(1.dp).background(Hq.Colors.hairline))
}
