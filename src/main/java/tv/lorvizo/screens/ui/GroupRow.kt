package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

// Right-click on a sidebar group row opens that group's menu at the click point,
// but only while the group list is owned.
@Composable
internal fun groupRowModifier(
    owned: () -> Boolean,
    all: List<VodGroups.Group>,
    menu: MutableState<Pair<VodGroups.Group, IntOffset>?>,
    id: String,
): Modifier = Modifier.rightClick { at: IntOffset ->
    if (owned()) {
        all.firstOrNull { it.id == id }?.let { menu.value = it to at }
    }
}

// Shows the group menu for the row whose id matches the open menu, using the
// group's current entry from the list rather than the one stored on right-click.
@Composable
internal fun GroupMenuOverlay(
    menu: MutableState<Pair<VodGroups.Group, IntOffset>?>,
    all: List<VodGroups.Group>,
    app: AppState,
    kind: VodKind,
    renaming: MutableState<VodGroups.Group?>,
    owned: () -> Boolean,
    id: String,
) {
    // Only the row whose id matches the open menu draws it. The group is looked up again by id, so
    // changes made since the right-click show up, and a group that has left the list shows no
    // menu.
    menu.value?.takeIf { it.first.id == id }?.let { (g, at) ->
        all.firstOrNull { it.id == g.id }?.let { current ->
            VodGroupMenu(
                app, kind, current, all, at,
                { renaming.value = current },
                owned,
                { menu.value = null },
            )
        }
    }
}

// A locked group that still needs the parental PIN offers "unlock"; every other group offers "open".
internal fun groupActionLabel(all: List<VodGroups.Group>, app: AppState, id: String): String {
    val locked = all.firstOrNull { it.id == id }?.let {
        // The key "vod:<id>" must match how unlocks are recorded. Without a parental PIN, a locked
        // group counts as open.
        it.locked && app.parental.state.hasPin && !app.unlocked.contains("vod:${it.id}")
    } ?: false
    return if (locked) w.controls.unlock else w.controls.open
}

@Composable
internal fun RowScope.GroupRowContent(all: List<VodGroups.Group>, app: AppState, id: String, label: String) {
    all.firstOrNull { it.id == id }?.let { g ->
        Txt(label, Hq.Type.body, Modifier.weight(1f), maxLines = 2)
        if (g.locked) {
            // Uses the same rule as groupActionLabel, so the icon and the action label agree.
            val vector: ImageVector =
                if (app.parental.state.hasPin && !app.unlocked.contains("vod:${g.id}")) Icons.Rounded.Lock
                else Icons.Rounded.LockOpen
            Icon(vector, 12.dp, Hq.Colors.textTertiary)
        }
        Txt("  " + VodGroups.countNumber(g.count), Hq.Type.caption, color = Hq.Colors.textTertiary)
    }
}

// A blank name, or one equal to the provider's title, clears the custom title.
private fun renamedMarks(name: String, g: VodGroups.Group, marks: LineupSync.Marks): LineupSync.Marks {
    val n = name.trim()
    // For example, " Films " trims to "Films". If the provider title is also "Films", the custom
    // title is cleared.
    return marks.copy(name = if (n.isNotEmpty() && n != g.providerTitle) n else null)
}

internal fun renameGroup(
    owned: () -> Boolean,
    app: AppState,
    kind: VodKind,
    g: VodGroups.Group,
    renaming: MutableState<VodGroups.Group?>,
    name: String,
) {
    // Clears the rename state before the ownership check, so the rename closes even when nothing
    // is saved.
    renaming.value = null
    if (owned()) {
        app.markVodGroup(kind, g.id) { renamedMarks(name, g, it) }
    }
}

internal fun lockedMarks(marks: LineupSync.Marks): LineupSync.Marks = marks.copy(locked = true)

internal fun hiddenMarks(marks: LineupSync.Marks): LineupSync.Marks = marks.copy(hidden = true)
