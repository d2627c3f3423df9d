package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import tv.lorvizo.lineup.BulkGroups
import tv.lorvizo.lineup.BulkSection
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.lineup.ManageLineup
import tv.lorvizo.lineup.moved
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.words.w

/** The buttons of a managed-group row: rename, reorder, a profile hide, an
 *  individual lock and the channel drill-in. */
@Composable private fun groupRow(
  g: ManageLineup.Group,
  app: AppState,
  fp: String,
  i: Int,
  ids: List<String>,
  canHideForProfile: Boolean,
  who: String?,
  rename: (ManageLineup.Group) -> Unit,
  open: (ManageLineup.Group) -> Unit,
) {
  SmallButton(
    w.common.rename,
    onClick = { rename(g) },
  )
  // Reordering is disabled at the edge the group cannot leave.
  SmallButton("↑", enabled = i > 0) {
    // A null from moved leaves the saved order untouched.
    moved(ids, g.id, -1)?.let { app.marks.orderGroups(fp, it) }
  }
  SmallButton("↓", enabled = i < ids.lastIndex) {
    moved(ids, g.id, 1)?.let { app.marks.orderGroups(fp, it) }
  }
  // Hide a group for the current profile only.
  if (canHideForProfile && g.shown) {
    SmallButton(w.common.hideForOnly(who.orEmpty())) {
      app.library.hideGroupForProfile(g.id, g.title, fp)
    }
  }
  // The individual lock: only a PIN clears it, and locking needs a parental PIN.
  SmallButton(if (g.locked) w.playlists.unlock else w.playlists.lock) {
    when {
      // Unlocking waits for the PIN prompt's callback; the mark is not changed until then.
      g.locked -> app.askPin = AppState.PinAsk(w.common.pinToRemoveLock, null) { pin ->
        ManageGroupsVerifyPinMark(app, fp, g, pin)
      }
      // With no parental PIN yet, one is chosen first and the lock is applied only after that.
      !app.parental.state.hasPin -> app.newPin =
        AppState.NewPin(w.common.chooseParentalPin) { pin ->
          ManageGroupsSetPinMark(app, fp, g, pin)
        }
      // A PIN is already set: lock the group in place.
      else -> app.marks.group(fp, g.id) { it.copy(locked = true) }
    }
  }
  SmallButton(w.common.channels + " ›") { open(g) }
}

/** The body of a playlist's manage-groups card: one row per group, narrowed
 *  by the live bulk query and capped in how many rows it draws. */
@Composable fun ColumnScope.GroupList(
  groups: List<ManageLineup.Group>,
  playlist: PlaylistEntry,
  bulkSection: BulkSection,
  bulkQuery: String,
  who: String?,
  app: AppState,
  fingerprint: String,
  canHide: Boolean,
  open: (ManageLineup.Group) -> Unit,
  rename: (ManageLineup.Group) -> Unit,
  setShown: (ManageLineup.Group, Boolean) -> Unit,
) {
  val managed = groups
  val fp = fingerprint
  // The list is not returned early; with no groups the loop below draws nothing.
  if (managed.isEmpty()) {
    SettingRow(
      /* title = */ w.playlists.noGroupsYet,
      /* body = */ w.playlists.groupsShowOnceLoaded(playlist.name),
    )
  }
  // A long list is filtered, not stepped through: the same matcher that
  // narrows the bulk tray narrows this list live, and the fixed cap bounds
  // what a single frame draws for a query matching most of a huge list.
  val ids = managed.map { it.id }
  // Null means no narrowing; only the Live section with a non-blank query filters rows.
  val keep: Set<String>? =
    if (bulkSection == BulkSection.Live && bulkQuery.isNotBlank()) {
      BulkGroups.narrowed(
        managed.map { BulkGroups.Item(it.id, it.title, hidden = it.hidden) },
        bulkQuery,
      ).map { it.key }.toSet()
    } else {
      null
    }
  // The index is taken before filtering, so each row keeps its position in the full list; with
  // rows 4 and 9 matching, the second row still gets i = 9, and the arrows and moves act on the
  // whole order.
  val listed = managed.withIndex().filter { keep == null || it.value.id in keep }
  val cap = 150
  listed.take(cap).forEach { (i, g) ->
    ManageRow(
      title = g.title,
      line = ManageLineup.groupLine(g, who),
      shown = g.shown,
      locked = g.locked,
      onSwitch = { setShown(g, !g.shown) },
      buttons = {
        groupRow(g, app, fp, i, ids, canHide, who, rename, open)
      },
    )
  }
  // With 400 matches this reads "150 / 400".
  if (listed.size > cap) {
    SettingRow(/* title = */ w.playlists.filterGroups, /* body = */ "$cap / ${listed.size}")
  }
}

/** Marks with the marked-first flag cleared. */
private fun clearedMarks(it: LineupSync.Marks) = it.copy(markedFirst = false)
