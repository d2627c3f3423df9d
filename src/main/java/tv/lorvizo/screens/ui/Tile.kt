/*
 * Builds a fixed-size, clipped, focusable card that answers clicks, double clicks, hover, focus
 * and an optional context menu, then lays out the caller's content in a padded column. One
 * MutableInteractionSource is shared by focusable and hoverable, so hover and focus both drive the
 * onHover callback and the white border. A pointer loop and the menu press handler both write one
 * remembered position, which the hold and menu actions read to anchor the menu.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hint
import tv.lorvizo.controls.Hints

/**
 * The default hint is chosen from whether onMenu is given, so a caller that passes a menu and no
 * hint still gets a menu-aware hint.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Tile(
    onClick: () -> Unit,
    onHover: () -> Unit = {},
    width: Dp = 210.dp,
    height: Dp = 104.dp,
    onDoubleClick: (() -> Unit)? = null,
    onMenu: ((IntOffset) -> Unit)? = null,
    hint: Hint = Hints.channel(menu = onMenu != null),
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val isHovered = interaction.hovered()
    val isFocused by interaction.collectIsFocusedAsState()
    // Keyed on isHovered, the effect restarts on each hover change but calls onHover only on
    // entry, once per entry.
    LaunchedEffect(isHovered) { if (isHovered) onHover() }

    // Last known pointer position, used to anchor the context menu.
    val lastPos = remember { mutableStateOf(Offset.Zero) }
    // Stays null without onMenu, so hinted gets no hold action; otherwise the float position is
    // truncated, e.g. (12.7, 40.2) becomes IntOffset(12, 40).
    val openMenu = onMenu?.let { { it(IntOffset(lastPos.value.x.toInt(), lastPos.value.y.toInt())) } }

    val cellShape = Hq.Shapes.card
    val clickable = modifier
        .size(width, height)
        .clip(cellShape)
        .background(Hq.Colors.surfaceRaised)
        .hinted(hint, onHold = openMenu)
        // accessibility for assistive tech
        .semantics {
            contentDescription = hint.ok.orEmpty()
            role = Role.Button
            // Returning true reports the accessibility click as handled.
            onClick(label = hint.ok) { onClick(); true }
        }
        .keyClick(onClick)
        .onFocusChanged { if (it.isFocused) onHover() }
        .focusable(interactionSource = interaction)
        // highlight ring while hovered or focused
        .then(if (isHovered || isFocused) Modifier.border(2.dp, Color.White.copy(alpha = 0.9f), cellShape) else Modifier)
        .hoverable(interactionSource = interaction)
        // Records where the pointer was pressed, seen before any child can consume the event.
        .pointerInput(Unit) {
            awaitPointerEventScope {
                // The pointerInput key is Unit, so this loop is not restarted on recomposition and
                // runs until the modifier leaves composition.
                while (true) {
                    // The Initial pass delivers events here before descendants; the loop only
                    // reads them and consumes nothing, so later click handling still sees them.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull() ?: continue
                    // Only presses move the anchor; plain hover movement leaves it where the last
                    // press was.
                    if (change.pressed) lastPos.value = change.position
                }
            }
        }
        .onClick(onClick = onClick, onDoubleClick = onDoubleClick)
        // context menu, anchored at the last pointer position
        .then(if (onMenu != null) Modifier.menuClick(
            onPress = { lastPos.value = it },
            onMenu = { onMenu(IntOffset(lastPos.value.x.toInt(), lastPos.value.y.toInt())) },
        ) else Modifier)
    // Padding comes after size and clip, so content sits inside the card's bounds; SpaceBetween
    // pins the first and last children to the top and bottom.
    Column(modifier = clickable.padding(10.dp), verticalArrangement = Arrangement.SpaceBetween) {
        content()
    }
}
