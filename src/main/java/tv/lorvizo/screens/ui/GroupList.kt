package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import tv.lorvizo.lineup.BulkGroups
import tv.lorvizo.lineup.BulkSection
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.lineup.ManageLineup
import tv.lorvizo.lineup.moved
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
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

/** The movie or series groups under the Movies / Series pills, narrowed by the bulk query like
 *  the live ones: shown switch, rename, reorder and the individual lock, as on those pages. */
@Composable fun ColumnScope.VodGroupList(
  kind: VodKind,
  catalog: Catalog,
  app: AppState,
  fp: String,
  bulkQuery: String,
  rename: (VodGroups.Group) -> Unit,
) {
  val groups = catalog.bulkGroups(kind, app.limits.adult, app.vodMarksOf(fp, kind))
  val keep = BulkGroups.narrowed(groups.map { BulkGroups.Item(it.id, it.title, it.hidden) }, bulkQuery).map { it.key }.toSet()
  groups.withIndex().filter { it.value.id in keep }.forEach { (i, g) ->
    ManageRow(
      title = g.title,
      line = VodGroups.countNumber(g.count).ifEmpty { null }?.let { w.library.titlesCount(g.count, it) },
      shown = !g.hidden,
      locked = g.locked,
      onSwitch = { app.markVodGroupOf(fp, kind, g.id) { it.copy(hidden = !g.hidden) } },
    ) {
      SmallButton(w.common.rename) { rename(g) }
      SmallButton("↑", enabled = i > 0) { app.moveVodGroup(kind, groups, i, -1, fp) }
      SmallButton("↓", enabled = i < groups.lastIndex) { app.moveVodGroup(kind, groups, i, 1, fp) }
      // As a live group's lock: only the PIN clears it, and locking needs a parental PIN.
      SmallButton(if (g.locked) w.playlists.unlock else w.playlists.lock) {
        when {
          g.locked -> app.askPin = AppState.PinAsk(w.common.pinToRemoveLock, null) { pin ->
            app.parental.verify(pin).also { if (it == null) app.markVodGroupOf(fp, kind, g.id) { m -> m.copy(locked = false) } }
          }
          !app.parental.state.hasPin -> app.newPin = AppState.NewPin(w.common.chooseParentalPin) { pin ->
            app.parental.set(pin, null).also { if (it == null) app.markVodGroupOf(fp, kind, g.id) { m -> lockedMarks(m) } }
          }
          else -> app.markVodGroupOf(fp, kind, g.id) { lockedMarks(it) }
        }
      }
    }
  }
}

/** Marks with the marked-first flag cleared. */
private fun clearedMarks(it: LineupSync.Marks) = it.copy(markedFirst = false)
