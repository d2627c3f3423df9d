package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.BulkSection
import tv.lorvizo.lineup.ManageLineup
import tv.lorvizo.lineup.ProfileLimits
import tv.lorvizo.lineup.moved
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

/** The bulk strip of the manage screen over [groups] (Live) or the catalog's VOD groups. */
@Composable
internal fun ColumnScope.BulkManager(
    groups: List<ManageLineup.Group>,
    catalog: Catalog,
    limits: ProfileLimits,
    app: AppState,
    fingerprint: String,
    bulkSection: BulkSection,
    bulkQuery: String,
    bulkSectionChange: (BulkSection) -> Unit,
    searchChange: (String) -> Unit,
    scope: CoroutineScope,
) = BulkGroupsContent(
    groups, catalog, limits, app, fingerprint,
    { bulkSection }, bulkSectionChange, { bulkQuery }, searchChange, scope,
)

/**
 * The channels of one open group: show/hide switch, rename, reorder within [channelOrder] and a
 * hide for the signed-in profile ([who]) where [canHide].
 */
@Composable
internal fun ColumnScope.ChannelList(
    channels: List<ManageLineup.Channel>,
    groupID: String,
    who: String?,
    app: AppState,
    fingerprint: String,
    group: ManageLineup.Group,
    channelOrder: List<String>,
    canHide: Boolean,
    renaming: (ManageLineup.Channel) -> Unit,
    setShown: (ManageLineup.Channel, Boolean) -> Unit,
) {
    channels.forEachIndexed { i, c ->
        // The same wording as a group's line, without the count.
        val line = listOfNotNull(
            w.account.hidden.takeIf { c.hidden },
            (if (who != null) w.account.hiddenJustForThem else w.account.hidden).takeIf { c.hiddenForProfile && !c.hidden },
        ).joinToString(" · ").ifEmpty { null }
        ManageRow(
            title = c.title,
            line = line,
            shown = c.shown,
            locked = group.locked,
            number = c.number,
            onSwitch = { setShown(c, !c.shown) },
        ) {
            SmallButton(w.common.rename) { renaming(c) }
            // A null from moved (already at that edge) leaves the saved order untouched.
            SmallButton("↑", enabled = i > 0) {
                moved(channelOrder, c.id, -1)?.let { app.marks.orderChannels(fingerprint, it) }
            }
            SmallButton("↓", enabled = i < channelOrder.lastIndex) {
                moved(channelOrder, c.id, 1)?.let { app.marks.orderChannels(fingerprint, it) }
            }
            if (canHide && c.shown) {
                SmallButton(w.common.hideForOnly(who.orEmpty())) {
                    app.library.hideChannelForProfile(groupID, c.id, c.title, fingerprint)
                }
            }
        }
    }
}

/**
 * Hidden VOD groups, each with Show: a local hide clears its mark, a profile hide is lifted and
 * synced; one entry can carry both.
 */
@Composable
internal fun ColumnScope.HiddenGroupsList(
    vod: List<HiddenVod>,
    app: AppState,
    fingerprint: String,
    scope: CoroutineScope,
) {
    for (g in vod) {
        SettingRow(g.title, if (g.kind == VodKind.Series) w.common.series else w.common.movies, w.live.show, onClick = {
            if (g.everyone) app.markVodGroupOf(fingerprint, g.kind, g.id) { it.copy(hidden = false) }
            if (g.profile) {
                app.library.unhideForProfile("$fingerprint/${VodGroups.section(g.kind)}/${g.id}")
                scope.launch { runCatching { ManageGroupsSyncAccount(app) } }
            }
        })
    }
}
