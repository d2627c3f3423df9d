/*
 * Builds parts of the home screen: the lazy list items for the home rows, a vertical drag offset,
 * move up/down menu entries, and helpers that save an edited HomeLayout. Each edit passes the
 * result of layout.moved, withShowcase or with to app.library.saveHomeLayout.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.home.HomeLayout
import tv.lorvizo.home.HomeRow
import tv.lorvizo.words.w

// Home list content and the move menu of the home panel editor.
private fun LazyListScope.homeItems(app: AppState, rows: List<Pair<HomeRow, Any?>>) {
    // The profile discovery item appears only when the account is not signed in.
    if (!app.account.signedIn) item(key = "profile-discovery") {
        Box(Modifier.padding(end = 32.dp, bottom = 16.dp)) { ProfileDiscovery(app) }
    }
    // Each HomeRow is its own key, so two equal rows in the list would break the lazy list's
    // unique-key rule.
    items(rows, key = { it.first }) { HomeRowContent(it) }
    item { HomeFooter() }
}

/**
 * Only the y offset moves, and toInt truncates the fractional pixels.
 */
private fun Modifier.dragOffset(dragged: MutableState<Float>): Modifier =
    this.then(Modifier.offset { IntOffset(0, draggedY(dragged).toInt()) })

@Composable
private fun ColumnScope.MoveMenuItems(
    known: List<Pair<HomeRow, Any?>>,
    moveMenu: MutableState<Boolean>,
    app: AppState,
    layout: HomeLayout,
    row: HomeRow,
) {
    // With three rows, at 0 shows only Move down and at 2 shows only Move up; a missing row gives
    // -1, which shows only Move down.
    val at = known.indexOfFirst { it.first.id == row.id }
    // Each menu item closes the menu before it saves the moved layout.
    if (at > 0) MenuItem(w.common.moveUp, onClick = {
        setMoveMenuOpen(moveMenu, false)
        app.library.saveHomeLayout(layout.moved(row.id, -1))
    })
    if (at < known.lastIndex) MenuItem(w.common.moveDown, onClick = {
        setMoveMenuOpen(moveMenu, false)
        app.library.saveHomeLayout(layout.moved(row.id, 1))
    })
}

private fun saveShowcase(app: AppState, layout: HomeLayout, on: Boolean) = app.library.saveHomeLayout(layout.withShowcase(on))

private fun saveSwitched(app: AppState, layout: HomeLayout, row: HomeRow, on: Boolean) {
    app.library.saveHomeLayout(layout.with(row.id, on))
}
