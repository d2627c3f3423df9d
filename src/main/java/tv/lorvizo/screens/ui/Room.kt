/*
 * Provides Compose pieces for resizable panes and app-layout toggles. DragEdge and CornerHandle
 * turn pixel drags into dp values for their callers, and both reset through the shared
 * onDoubleClick modifier. GroupsStrip draws an upright label inside a Tip tooltip. The AppState
 * extensions flip or set fields on layout, and most of them call layout.save() right away.
 * BandPicture puts a CornerHandle on the player and maps vertical drags to a 16:9 width, which it
 * writes to layout.picture and saves when the drag ends.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.screens.compat.HoverTip
import tv.lorvizo.screens.compat.resizeAcrossPointer
import tv.lorvizo.screens.compat.resizeCornerPointer
import tv.lorvizo.screens.data.Room
import tv.lorvizo.words.w

/**
 * Width of a DragEdge hit area; the visible line inside it is only 1dp wide.
 */
internal val GRIP = 8.dp

private val RESIZE: PointerIcon get() = resizeAcrossPointer

private val CORNER: PointerIcon get() = resizeCornerPointer

/** A thin vertical grip that reports horizontal drags in dp and resets on
 *  double-click. A 1dp line at [line] brightens while hovered or dragged. */
@Composable
fun DragEdge(
    modifier: Modifier,
    line: Dp = 2.dp,
    onStart: () -> Unit = {},
    onDrag: (Float) -> Unit,
    onStop: () -> Unit,
    onReset: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val over  = source.hovered()
    val held  by source.collectIsDraggedAsState()
    val d     = LocalDensity.current

    // draggable reports deltas in pixels, so each delta is turned into dp with the current density
    // before it reaches onDrag. The lambda is remembered on both values so it is rebuilt when
    // either one changes.
    val move = rememberDraggableState(remember(onDrag, d) { { px: Float -> with(d) { onDrag(px.toDp().value) } } })
    // draggable expects suspend lambdas that take an offset or a velocity, so the plain callbacks
    // are wrapped and the arguments are dropped.
    val start: suspend CoroutineScope.(Offset) -> Unit = remember(onStart) { { onStart() } }
    val stop:  suspend CoroutineScope.(Float) -> Unit  = remember(onStop)  { { onStop() } }

    Box(modifier.width(GRIP).fillMaxHeight()
        .pointerHoverIcon(RESIZE)
        .hoverable(source)
        .draggable(move,
                   orientation = Orientation.Horizontal,
                   interactionSource = source,
                   onDragStarted = start, onDragStopped = stop)
        .onDoubleClick(onReset),
        contentAlignment = Alignment.TopStart) {
        // The line is offset by [line] inside the GRIP-wide box. With the default, it sits 2dp
        // from the leading edge.
        Box(Modifier.offset(x = line).width(1.dp).fillMaxHeight()
            .background(
                if (over || held) Hq.Colors.textTertiary else Hq.Colors.hairline))
    }
}

/** A narrow clickable strip showing the group [name] turned upright;
 *  clicking it calls [onOpen]. */
@Composable
fun GroupsStrip(name: String, modifier: Modifier = Modifier, onOpen: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val over = source.hovered()

    // The tooltip shows the label followed by the shortcut text. The click label leaves the
    // shortcut out.
    Tip(w.library.showGroups + "  ⌥⌘G") {
    Column(modifier.width(30.dp).fillMaxHeight()
        .background(if (over) Hq.Colors.hover else Color.Transparent)
        .hoverable(source)
        .clickable(interactionSource = source, indication = null,
                   onClickLabel = w.library.showGroups,
                   onClick = onOpen)
        .padding(top = 12.dp, bottom = 12.dp),
        horizontalAlignment   = Alignment.CenterHorizontally) {
        val ink = if (over) Hq.Colors.textPrimary else Hq.Colors.textTertiary
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, 16.dp, ink)
        Spacer(Modifier.height(8.dp))
        // weight(1f, false) lets the text take up to the remaining height without being forced to
        // fill it. upright() swaps the limits, so that height becomes the text's width limit, and
        // longer names end in an ellipsis.
        BasicText(name.uppercase(),
            Modifier.weight(1f, false).upright(),
            Hq.Type.caption.copy(color = ink, fontSize = 10.sp, letterSpacing = 1.5.sp),
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }
    }
}

/** Lays the content out turned a quarter turn, reading bottom-to-top: the
 *  child is measured with width and height limits swapped, and the resulting
 *  size is swapped back. */
private fun Modifier.upright() = layout { m, c ->
    val p = m.measure(c.copy(minWidth    = 0, maxWidth  = c.maxHeight,
                             minHeight   = 0, maxHeight = c.maxWidth))
    // The reported size is the child's size swapped, so a 100×20 child takes a 20×100 slot.
    layout(p.height, p.width) {
        // This offset centres the unrotated child on the swapped slot. For a 100×20 child it is
        // (-40, 40), which puts the child's centre at (10, 50), the middle of the 20×100 slot. The
        // layer then turns it about that centre.
        p.placeWithLayer((p.height - p.width) / 2, (p.width - p.height) / 2) {
            rotationZ = -90f
        }
    }
}

/** A corner grip that reports drags in dp and resets on double-click. Its two
 *  diagonal strokes are drawn while [shown], hovered or held. */
@Composable
fun CornerHandle(shown: Boolean, modifier: Modifier,
                 onStart: () -> Unit, onDrag: (Float, Float) -> Unit,
                 onStop: () -> Unit, onReset: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val over = source.hovered()
    // detectDragGestures does not send drag interactions to the source, so the held state is
    // tracked by hand here.
    var held by remember { mutableStateOf(false) }
    val d = LocalDensity.current

    // The gesture is keyed on Unit, so the callbacks are read through State to
    // always reach the latest ones without restarting the detector.
    val start  by rememberUpdatedState(onStart)
    val drag   by rememberUpdatedState(onDrag)
    val stop   by rememberUpdatedState(onStop)

    Box(modifier.pointerHoverIcon(CORNER).hoverable(source).pointerInput(Unit) {
        detectDragGestures(
            onDragStart  = { held = true; start() },
            onDragEnd    = { held = false; stop() },
            onDragCancel = { held = false; stop() },
            onDrag       = { c, total -> c.consume(); d.run { drag(total.x.toDp().value, total.y.toDp().value) } })
    }.onDoubleClick(onReset),
        contentAlignment = Alignment.TopStart) {
        if (shown || over || held) {
            Canvas(Modifier.fillMaxSize()) {
                val ink = if (over || held) Hq.Colors.textPrimary else Hq.Colors.textSecondary
                // Both axes use the width, so the strokes fit a square box such as the 22dp handle
                // in BandPicture.
                val w = size.width
                val s = 1.5.dp.toPx()
                // Each stroke runs from the bottom edge to the right edge. The 0.25 stroke is
                // longer, and the 0.60 stroke is a short one nearer the corner.
                drawLine(ink, Offset(w * 0.25f, w), Offset(w, w * 0.25f), s)
                drawLine(ink, Offset(w * 0.60f, w), Offset(w, w * 0.60f), s)
            }
        }
    }
}

/** Runs [action] when the element is double-clicked. */
@Composable
internal fun Modifier.onDoubleClick(action: () -> Unit): Modifier {
    // Read through State so the detector, keyed on Unit, always calls the
    // latest action.
    val now by rememberUpdatedState(action)
    return pointerInput(Unit) {
        var last = 0L
        awaitEachGesture {
            // requireUnconsumed = false lets a double-click register even when a drag detector on
            // the same element has already consumed the down.
            awaitFirstDown(requireUnconsumed = false)
            // A cancelled press returns null, and the gesture is skipped without updating last.
            val up = waitForUpOrCancellation() ?: return@awaitEachGesture
            // The gap is measured between release times. A second release within the platform
            // double-tap timeout of the one before it fires the action.
            if (up.uptimeMillis - last < viewConfiguration.doubleTapTimeoutMillis) now()
            // The time is stored after every release, including one that just fired. A third quick
            // release is therefore timed against the second one.
            last = up.uptimeMillis
        }
    }
}

/** Shows [text] in a raised tooltip while [content] is hovered. */
@Composable
fun Tip(text: String, content: @Composable () -> Unit) {
    HoverTip({
        Box(Modifier.shadow(8.dp, Hq.Shapes.control)
            .background(Hq.Colors.surfaceRaised, Hq.Shapes.control)
            .border(1.dp, Hq.Colors.hairline, Hq.Shapes.control)
            .padding(horizontal = 9.dp, vertical = 5.dp)) {
            Txt(text, Hq.Type.callout, color = Hq.Colors.textPrimary)
        }
    }, content)
}

fun AppState.toggleGroups() {
    when (page) {
        // On Live TV the flag is kept in layout and saved. For Movies and Series only
        // vodGroupsOpen is flipped, and nothing is saved.
        Page.LiveTv -> { layout.liveGroupsShut = !layout.liveGroupsShut; layout.save() }
        Page.Movies, Page.Series -> vodGroupsOpen = !vodGroupsOpen
        else -> {}
    }
}

fun AppState.toggleSidebar() { layout.sidebarShut = !layout.sidebarShut; layout.save() }

fun AppState.zoomGuide(steps: Int) {
    // A step count of 0 resets guideMinute to 4.5f. Any other count is passed to Room.zoom along
    // with the current value.
    layout.guideMinute = if (steps == 0) 4.5f else Room.zoom(layout.guideMinute, steps)
    layout.save()
}

/**
 * True only on Live TV when prefs ask for the guide view, nothing is being watched, and neither
 * filled nor fullScreen is set.
 */
val AppState.guideShown: Boolean
    get() = page == Page.LiveTv && prefs.liveAsGuide && watching == null && !filled && !fullScreen

/** The playing picture at a 16:9 size, with a corner handle that resizes it
 *  and a double-click on the handle that resets it. */
@Composable
fun BandPicture(app: AppState, height: Dp, mostHeight: Float) {
    val l = app.layout
    val source = remember { MutableInteractionSource() }
    val over = source.hovered()
    // Width being dragged, kept as a raw float so small drags accumulate.
    var picW by remember { mutableFloatStateOf(0f) }
    // The width follows from the height at 16:9. For example, a height of 180dp gives a width of
    // 320dp.
    val width = height * 16f / 9f

    Box(Modifier.size(width, height).hoverable(source)) {
        PlayerView(app,
            Modifier.fillMaxSize().previewSpot(app.zoom).clip(Hq.Shapes.card)
                .border(1.dp, Hq.Colors.hairline, Hq.Shapes.card))

        CornerHandle(shown = over,
            modifier = Modifier.align(Alignment.BottomEnd).size(22.dp),
            onStart = { picW = width.value },
            onDrag  = { _, dy ->
                picW = (picW + dy * 16f / 9f).coerceIn(240f, maxOf(240f, mostHeight * 16f / 9f))
                l.picture = Room.picture(picW)
            },
            onStop  = { l.save() },
            onReset = { l.picture = null; l.save() })
    }
}
