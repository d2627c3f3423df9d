/*
 * Builds the bulk-edit group list for the chosen section and passes it to BulkGroupsBar, whose
 * apply action goes to applyBulkPlan with the same app, profile key and scope. Private helpers
 * change one group's marks through app.marks.group, keyed by fp and group id.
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
import tv.lorvizo.words.w

@Composable
internal fun ColumnScope.BulkGroupsContent(
    managed: List<ManageLineup.Group>,
    catalog: Catalog,
    limits: ProfileLimits,
    app: AppState,
    fp: String,
    bulkSectionOf: () -> BulkSection,
    onBulkSectionChange: (BulkSection) -> Unit,
    bulkQueryOf: () -> String,
    onBulkQueryChange: (String) -> Unit,
    scope: CoroutineScope,
) {
    // Live = the lineup's own groups; each VOD section = the catalog's groups for its kind
    val items = if (bulkSectionOf() == BulkSection.Live) {
        managed.map { BulkGroups.Item(it.id, it.title, it.hidden) }
    } else {
        // Every non-Live section must carry a kind, since the double-bang throws on null; adult
        // visibility and this profile's VOD marks for that kind shape the catalog's groups.
        catalog.bulkGroups(
            bulkSectionOf().kind!!,
            limits.adult,
            app.vodMarksOf(fp, bulkSectionOf().kind!!),
        ).map { BulkGroups.Item(it.id, it.title, it.hidden) }
    }
    // The label builder gets a count and a kind, so the bar can word what a bulk change affects.
    BulkGroupsBar(
        section = bulkSectionOf(),
        onSection = onBulkSectionChange,
        query = bulkQueryOf(),
        onQuery = onBulkQueryChange,
        groups = items,
        onApply = { sec, plan -> applyBulkPlan(app, fp, scope, sec, plan) },
        scopeOf = { n, kind -> w.playlists.bulkScopeEveryone(n, kind) },
    )
}

// opens the rename dialog for a group; a blank name clears the custom name
private fun startRename(
    g: ManageLineup.Group,
    initial: MutableState<String>,
    app: AppState,
    fp: String,
    renaming: MutableState<Pair<String, (String) -> Unit>?>,
) {
    initial.value = g.title
    // The callback trims before saving, so "  News " stores "News" and "   " stores null.
    renaming.value = w.common.renameThing(g.title) to { name: String ->
        app.marks.group(fp, g.id) { it.copy(name = name.trim().ifEmpty { null }) }
    }
}

private fun hideGroup(app: AppState, fp: String, g: ManageLineup.Group) {
    // Only the hidden flag changes; any custom name stays.
    app.marks.group(fp, g.id) { it.copy(hidden = true) }
}
