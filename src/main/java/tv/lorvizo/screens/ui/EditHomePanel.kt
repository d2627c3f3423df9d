/*
 * Renders the side panel for editing the home screen layout. It turns rows on and off, reorders
 * them from a hold menu or by dragging a handle, toggles the showcase and resets to the default.
 * Every change builds a new layout from the current one with `with`, `moved`, `copy` or
 * `HomeLayout.default` and passes it to `app.library.saveHomeLayout`. Two remembered values are
 * shared by all rows: the carried row's id and the vertical distance dragged. The first picks
 * which row is lifted and offset; the second sets how many steps that row moves on release.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.round
import kotlin.math.roundToInt
import tv.lorvizo.controls.Hints
import tv.lorvizo.home.HomeLayout
import tv.lorvizo.words.w

@Composable
internal fun EditHomePanel(app: AppState, modifier: Modifier, canPick: Boolean) {
    val kids = app.kids
    // The kids flag picks which layout is read and edited; it is also passed to `isDefault`,
    // `default` and `Hints`-driven text below.
    val layout = app.library.homeLayout(kids).layout
    // Null unless a signed-in profile has a name, in which case the help text is personalised.
    val who = app.account.profile?.name?.takeIf { app.account.signedIn }
    // The click handler has no indication and does nothing, so taps on the panel's surface are
    // handled by the panel itself.
    Column(
        modifier
            .padding(16.dp)
            .width(380.dp)
            .fillMaxHeight()
            .shadow(24.dp, Hq.Shapes.panel)
            .background(Hq.Colors.surface, Hq.Shapes.panel)
            .border(1.dp, Hq.Colors.hairline, Hq.Shapes.panel)
            .clickable(MutableInteractionSource(), null, onClick = {})
            .padding(20.dp),
    ) {
        Txt(w.common.editHome, Hq.Type.headline)
        Txt(
            if (who != null) w.home.editHomeHelpFor(who) else w.home.editHomeHelp,
            Hq.Type.caption, Modifier.padding(top = 2.dp, bottom = 10.dp), maxLines = 3,
        )

        // Pairs of a row and its on/off flag, in display order; this order also sets the bounds
        // for the move menu.
        val known = layout.known
        // Id of the row being dragged, or null when no drag is in progress.
        val dragging = remember { mutableStateOf<String?>(null) }
        // Vertical pixels moved since the drag started, summed from each drag event.
        val dragged = remember { mutableStateOf(0f) }
        // Matches the 50.dp row height, so dragging one row height equals one step.
        val hPx = with(LocalDensity.current) { 50.dp.toPx() }

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The add-row entry appears only for non-kids layouts and when picking is allowed.
            if (!kids && canPick) ListRow(false, false, app::openHomePicker) {
                Icon(Icons.Rounded.Add, 16.dp, Hq.Colors.accent)
                Txt(w.home.addRow, Hq.Type.caption)
            }
            for ((row, on) in known) {
                val carried = dragging.value == row.id
                // The carried row follows the finger by `dragged` pixels, and its zIndex draws it
                // over its neighbours.
                Row(
                    Modifier
                        .height(50.dp).fillMaxWidth()
                        .then(if (carried) Modifier
                            .offset { IntOffset(0, dragged.value.roundToInt()) }
                            .zIndex(1f)
                            .background(Hq.Colors.surfaceRaised, Hq.Shapes.card)
                            .border(2.dp, Hq.Colors.accent, Hq.Shapes.card) else Modifier),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f)) {
                        // Keyed by row id, so an open menu stays with its row rather than with a
                        // slot.
                        val moveMenu = remember(row.id) { mutableStateOf(false) }
                        SwitchRow(
                            row.name,
                            if (kids && !row.kids) w.home.notOnKidsAtFirst else null,
                            on,
                            Hints.editHome(on),
                            // Opens the move menu for this row.
                            onHold = { moveMenu.value = true },
                            onChange = { shown -> app.library.saveHomeLayout(layout.with(row.id, shown)) },
                        )
                        if (moveMenu.value) HqMenu(IntOffset(20, 25), { moveMenu.value = false }) {
                            fun rearranged(by: Int) {
                                app.library.saveHomeLayout(layout.moved(row.id, by))
                                moveMenu.value = false
                            }
                            // Up is offered only when the row is not first, and Down only when it
                            // is not last, so neither move goes past an end.
                            val index = known.indexOfFirst { it.first.id == row.id }
                            if (index > 0) MenuItem(w.home.moveUp, { rearranged(-1) }, leading = { Icon(Icons.Rounded.KeyboardArrowUp, 14.dp) })
                            if (index < known.lastIndex) MenuItem(w.home.moveDown, { rearranged(1) }, leading = { Icon(Icons.Rounded.KeyboardArrowDown, 14.dp) })
                        }
                    }
                    Box(
                        Modifier
                            .size(32.dp)
                            .pointerHoverIcon(PointerIcon.Hand)
                            .pointerInput(row.id) {
                                // Start resets the distance. End and cancel both clear the drag
                                // state so the row drops back into the list; cancel saves nothing.
                                detectDragGestures(
                                    onDragStart = { dragging.value = row.id; dragged.value = 0f },
                                    onDrag = { change, amt -> change.consume(); dragged.value += amt.y },
                                    onDragEnd = {
                                        // One step per row height dragged.
                                        val steps = round(dragged.value / hPx).toInt()
                                        if (steps != 0) {
                                            // Reads the layout fresh at release, because this
                                            // pointerInput block is keyed only by row id. Its
                                            // lambdas can still hold the layout from an earlier
                                            // composition.
                                            var next = app.library.homeLayout(kids).layout
                                            // Applies |steps| single-step moves. With hPx = 100
                                            // (density 2), a drag of -160 gives round(-1.6) = -2,
                                            // so the row moves up twice.
                                            repeat(kotlin.math.abs(steps)) {
                                                next = next.moved(row.id, if (steps > 0) 1 else -1)
                                            }
                                            // Saves once, after all steps are applied.
                                            app.library.saveHomeLayout(next)
                                        }
                                        dragging.value = null; dragged.value = 0f
                                    },
                                    onDragCancel = { dragging.value = null; dragged.value = 0f },
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.DragHandle, 18.dp) }
                }
            }
            Spacer(Modifier.height(10.dp))
            // The detail text describes the current showcase state, and toggling the switch saves
            // a copy of the layout with only that flag changed.
            SwitchRow(
                w.home.showShowcase,
                if (layout.showcase) w.home.showcaseOnDetail else w.home.showcaseOffDetail,
                layout.showcase,
                onChange = { shown -> app.library.saveHomeLayout(layout.copy(showcase = shown)) },
            )
            // When the layout already equals the default, the detail says so; otherwise it shows
            // the kids or general reset text. Clicking saves a fresh default either way.
            SettingRow(
                w.home.resetLayout,
                when { layout.isDefault(kids) -> w.home.layoutAsItCame; kids -> w.home.resetKidsDetail; else -> w.home.resetDetail },
                onClick = { app.library.saveHomeLayout(HomeLayout.default(kids)) },
            )
        }
        Spacer(Modifier.height(10.dp))
        // Clears the editing flag; all edits were already saved as they were made.
        PillButton(w.common.done, { app.editingHome = false })
    }
}
