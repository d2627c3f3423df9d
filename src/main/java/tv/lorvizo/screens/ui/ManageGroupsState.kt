/*
 * Backs the manage-groups screen with thin getters and setters over Compose MutableState holders
 * and AppState fields, plus the actions that change them. Opening a group may first raise a
 * parental PIN prompt through AppState.askPin, and a successful check sets managePinIn so later
 * locked groups open directly. The opened group is held in AppState.manageGroup: back clears it
 * before leaving the screen, and switching playlists resets it. Bulk plans write hide and show
 * marks for live or VOD groups, then launch an account sync.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.BulkGroups
import tv.lorvizo.lineup.BulkSection
import tv.lorvizo.lineup.ManageLineup
import tv.lorvizo.lineup.ProfileLimits
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.words.W

private fun renamingOf(renaming: MutableState<Pair<String, (String) -> Unit>?>) = renaming.value

private fun setRenaming(
    renaming: MutableState<Pair<String, (String) -> Unit>?>,
    pair: Pair<String, (String) -> Unit>?,
) {
    renaming.value = pair
}

private fun initialOf(initial: MutableState<String>) = initial.value

private fun setInitial(
    initial: MutableState<String>,
    s: String,
) {
    initial.value = s
}

/** The opened group is kept on the app state ([AppState.manageGroup]). */
private fun groupIdOf(groupId: AppState) = groupId.manageGroup

private fun setGroupId(groupId: AppState, id: String?) {
    groupId.manageGroup = id
}

private fun setPlaylistId(playlistId: MutableState<String>, id: String) {
    playlistId.value = id
}

/** Open one group: a locked group asks for the parental PIN first, unless managing is already unlocked. */
internal fun openGroup(
    app: AppState,
    groupId: AppState,
    g: ManageLineup.Group,
) {
    // A prompt is raised only when all three hold: the group is locked, a PIN is set, and managing
    // is not yet unlocked. Otherwise the group opens at once.
    if (g.locked && app.parental.state.hasPin && !app.managePinIn) {
        app.askPin =
            AppState.PinAsk(
                W.common.pinFor(g.title),
                check = { pin ->
                    // A null result means the PIN was accepted.
                    app.parental.verify(pin).also {
                        // The verify result is handed back to the prompt unchanged. A wrong PIN
                        // leaves both managePinIn and the opened group as they were.
                        if (it == null) {
                            app.managePinIn = true
                            setGroupId(groupId, g.id)
                        }
                    }
                },
            )
    } else {
        setGroupId(groupId, g.id)
    }
}

internal fun bulkSectionOf(bulkSection: MutableState<BulkSection>) = bulkSection.value

private fun setBulkSection(
    bulkSection: MutableState<BulkSection>,
    section: BulkSection,
) {
    bulkSection.value = section
}

internal fun bulkQueryOf(bulkQuery: MutableState<String>) = bulkQuery.value

private fun setBulkQuery(
    bulkQuery: MutableState<String>,
    s: String,
) {
    bulkQuery.value = s
}

private fun onBackOrClear(
    onBack: () -> Unit,
    groupId: AppState,
) {
    // Back works in two steps. It first closes an open group, and only calls onBack when no group
    // is open.
    if (groupIdOf(groupId) != null) {
        setGroupId(groupId, null)
    } else {
        onBack()
    }
}

@Composable
private fun ColumnScope.manageSettingRow(
    who: String?,
    app: AppState,
) {
    SettingRow(
        W.playlists.enterParentalPin,
        who?.let { W.playlists.toManageGroupsOf(it) }
            ?: W.playlists.toManageThisProfiles,
        onClick = {
            app.askPin =
                AppState.PinAsk(
                    W.common.parentalPin,
                    check = { pin ->
                        app.parental.verify(pin).also {
                            // Unlocks managing for every locked group but opens none, unlike
                            // openGroup.
                            if (it == null) app.managePinIn = true
                        }
                    },
                )
        },
    )
}

@Composable
private fun ColumnScope.playlistEntryRow(
    entry: PlaylistEntry,
    catalog: Catalog?,
) {
    // With no catalog the row shows only the playlist name.
    SettingRow(entry.name, catalog?.let { statusOf(it) })
}

/** A playlist's load state in one line: its step, channel count or failure; null before it starts. */
private fun statusOf(catalog: Catalog): String? = when (val s = catalog.state.value) {
    is Catalog.State.Loading -> s.step
    is Catalog.State.Ready -> W.library.channelsCount(s.channels.size)
    is Catalog.State.Failed -> s.message
    // An empty catalog yields null, so the row gets no status line.
    Catalog.State.Empty -> null
}

private fun selectPlaylist(
    p: PlaylistEntry,
    playlistId: MutableState<String>,
    groupId: AppState,
) {
    setPlaylistId(playlistId, p.id)
    // A group opened under the previously selected playlist is closed on switching.
    setGroupId(groupId, null)
}

private fun hidesLiveGroup(
    limits: ProfileLimits,
    fp: String,
    it: String,
) = limits.hidesGroup(fp, "live", it)

private fun onBulkSectionPicked(
    bulkSection: MutableState<BulkSection>,
    it: BulkSection,
) = setBulkSection(bulkSection, it)

private fun onBulkQueryChanged(
    bulkQuery: MutableState<String>,
    it: String,
) = setBulkQuery(bulkQuery, it)

internal fun applyBulkPlan(
    app: AppState,
    fp: String,
    scope: CoroutineScope,
    sec: BulkSection,
    plan: BulkGroups.Plan,
) {
    // Only the keys of the plan entries are passed on.
    val hide = plan.hide.map { it.key }
    val show = plan.show.map { it.key }
    // Live marks go through marks.hideGroups. Every other section relies on its kind being
    // non-null, since the !! throws otherwise.
    if (sec == BulkSection.Live) {
        app.marks.hideGroups(fp, hide, show)
    } else {
        app.markVodGroupsOf(fp, sec.kind!!, hide, show)
    }
    // The sync starts only after the marks are written. It runs in the given scope, and this
    // function does not wait for it.
    scope.launch { ManageGroupsSyncAccount(app) }
}

private fun bulkScopeEveryone(
    n: Int,
    kind: String,
) = W.playlists.bulkScopeEveryone(n, kind)
