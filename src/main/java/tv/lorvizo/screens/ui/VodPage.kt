/*
 * Lays out a Vod page: the groups sidebar or collapsed strip on the left, with browse or category
 * content taking the remaining width. The sidebar width comes from the shared `layout.vodGroups`,
 * fitted to the screen width. Dragging the sidebar edge writes straight into that shared value,
 * which is saved when the drag stops.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.data.Room
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

// Groups sidebar (or the collapsed groups strip) beside the browse or category content; while the
// sidebar is open, a drag edge at its right side resizes it.
@Composable
fun VodPage(app: AppState, kind: VodKind, route: VodRoute?) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val layout = app.layout
        val open = app.vodGroupsOpen && app.config != null
        // 360 dp of the screen width is held back for the content before the sidebar width is
        // fitted.
        val available = maxWidth.value - 360f
        val gw = Room.fit(available, listOf(layout.vodGroups), listOf(150f)).first()
        Row(Modifier.fillMaxSize()) {
            // The sidebar highlights the open category's id; browse routes pass null.
            if (open) GroupsSidebar(app, kind, (route as? VodRoute.Category)?.id, gw.dp)
            else if (app.config != null) GroupsStrip((route as? VodRoute.Category)?.title ?: w.library.groups, Modifier.background(Hq.Colors.background)) { app.vodGroupsOpen = true }
            Box(Modifier.weight(1f)) { if (route is VodRoute.Category) CategoryPage(app, kind, route) else Browse(app, kind) }
        }
        if (open) {
            // `raw` tracks the unclamped drag width and `was` tracks the width before the drag, so
            // both survive recomposition during the drag.
            var raw by remember { mutableFloatStateOf(0f) }
            var was by remember { mutableFloatStateOf(0f) }
            // The edge starts 2 dp left of the sidebar's right border.
            DragEdge(Modifier.offset(x = gw.dp - 2.dp),
                onStart = { raw = gw; was = layout.vodGroups },
                onDrag = { raw += it; layout.vodGroups = raw },
                onStop = {
                    if (raw < 150f) {
                        // If the drag ends narrower than 150, the previous width is restored and
                        // the sidebar collapses. For example, starting at 200 and dragging by -60
                        // gives 140, so the sidebar closes.
                        layout.vodGroups = was
                        app.vodGroupsOpen = false
                    }
                    layout.save()
                }
            ) { layout.vodGroups = 250f; layout.save() }
        }
    }
}
