package tv.lorvizo.screens.compat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import java.awt.Component
import java.awt.Cursor
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.KeyEvent as AwtKeyEvent
import java.awt.image.BufferedImage

/** Painter for a bundled image asset. */
@Composable
fun appPicture(path: String): Painter = painterResource(path)

/** Variable Inter font at the given weight. */
fun interFont(weight: FontWeight): Font {
    // This sets the variable font's wght axis to the requested weight, e.g. FontWeight.SemiBold
    // gives wght 600. Without it the file keeps rendering its default instance whatever weight is
    // passed.
    val wght = FontVariation.weight(weight.weight)
    return Font("hq/inter_variable.ttf", weight, variationSettings = FontVariation.Settings(wght))
}

/** Reads a bundled text asset from the shared resources, or null if absent. */
fun appText(path: String): String? =
    Resources::class.java.getResource("/$path")?.readText()

/** Shared hover tooltip: a tip that follows the pointer after a 500 ms
    hover delay, offset by 14 dp from it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HoverTip(tooltip: @Composable () -> Unit, content: @Composable () -> Unit) {
    // The tip is placed relative to the pointer, not the content bounds, so it moves with the
    // cursor.
    TooltipArea(
        tooltip = tooltip,
        delayMillis = 500,
        tooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(14.dp, 14.dp)),
        content = content
    )
}

/** Swaps the left/right arrow keycodes of a desktop key event; other keys are
    returned unchanged. Null when the native event is not an AWT key event. */
fun KeyEvent.withArrowSwapped(): KeyEvent? {
    // Any key other than left or right returns here, before the native check, so it never yields
    // null.
    val swapped = when (key) {
        Key.DirectionLeft -> AwtKeyEvent.VK_RIGHT
        Key.DirectionRight -> AwtKeyEvent.VK_LEFT
        else -> return this
    }
    // The swapped event can only be rebuilt from an AWT event, so any other native type gives
    // null.
    val event = nativeKeyEvent as? AwtKeyEvent ?: return null
    // Source, id, timestamp, modifiers, key char and location are copied unchanged, and only the
    // keycode is replaced.
    return KeyEvent(AwtKeyEvent(event.source as Component, event.id, event.`when`, event.modifiersEx, swapped, event.keyChar, event.keyLocation))
}

/** Desktop double arrow (horizontal). */
val resizeAcrossPointer: PointerIcon = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))

/** Desktop double arrow (diagonal). */
val resizeCornerPointer: PointerIcon = PointerIcon(Cursor(Cursor.SE_RESIZE_CURSOR))

/** Invisible pointer. */
val hiddenPointer: PointerIcon by lazy {
    // Made on first use: a custom cursor needs a display, and this file's other members don't.
    PointerIcon(
        Toolkit.getDefaultToolkit().createCustomCursor(
            BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
            Point(0, 0),
            "none"
        )
    )
}

/** Runs [action] on a secondary (right) mouse click. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.secondaryClick(action: () -> Unit): Modifier =
    onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary), onClick = action)

/** Forwards to the desktop `onPointerEvent`. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onPointerEvent(
    eventType: PointerEventType,
    pass: PointerEventPass = PointerEventPass.Main,
    onEvent: AwaitPointerEventScope.(PointerEvent) -> Unit
): Modifier = onPointerEvent(eventType, pass, onEvent)

/** Vertical scrollbar for a lazy list. */
@Composable
fun ListScrollbar(state: LazyListState, modifier: Modifier) {
    // The adapter is remembered per state, so it survives recomposition.
    VerticalScrollbar(adapter = rememberScrollbarAdapter(state), modifier = modifier)
}
