/*
 * Draws the movie or series groups sidebar: a playlist label above a group browser, plus a rename
 * prompt when one is open. GroupsSidebar collects the catalog's vod, category and page flows so
 * that changes to them recompose it. It then keys its body by the group scope for the kind, so
 * remembered state belongs to a single scope. The group list is rebuilt from the catalog only when
 * one of its inputs changes. The choose, row, menu and rename callbacks each get the owned check,
 * so they can tell whether the scope, catalog, config or page has changed since the sidebar was
 * built.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.GroupFolders
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

/** The name of the playlist being browsed, at the top of the groups. */
@Composable
internal fun PlaylistLabel(app: AppState) = Txt(app.current?.name ?: w.common.playlist, Hq.Type.headline)

/** The movie or series groups sidebar. */
@Composable
internal fun GroupsSidebar(app: AppState, kind: VodKind, selected: String?, width: Dp) {
    // These two values are used only as remember keys below, so a new vod list or category list
    // recomputes the groups.
    val loaded by app.catalog.vod.collectAsState()
    val categories by app.catalog.vodCategories.collectAsState()
    // Read so that a change of pages recomposes the sidebar.
    app.catalog.pages.collectAsState().value
    // This scope string keys the body below and qualifies every entry key and the selected key.
    val scope = app.groupScope(kind.name)
    // When the scope changes, everything remembered inside is thrown away, including the menu and
    // rename state.
    key(scope) {
        // The catalog and config are captured once per scope, so owned can later compare the live
        // app values against them: the catalog by identity and the config by equality.
        val catalog = app.catalog
        val config = app.config
        // True while the sidebar still belongs to the scope, catalog, config and page it was built for.
        val owned = {
            app.groupScope(kind.name) == scope && app.catalog === catalog &&
                app.config == config && !app.watchingActive &&
                app.page == (if (kind == VodKind.Movie) Page.Movies else Page.Series)
        }
        val marks = app.vodMarks(kind)
        // The remembered list is reused across recompositions until any listed key changes, such
        // as the profile id, the marks or the lockout flag.
        val all = remember(loaded, categories, kind, app.account.profileId, marks, catalog, app.limits.lockedOut) {
            catalog.groups(kind, marks = marks, lockedOut = app.limits.lockedOut)
        }
        // A group's context menu and the group being renamed; both reset with the catalog or config.
        val menu = remember(catalog, config) { mutableStateOf<Pair<VodGroups.Group, IntOffset>?>(null) }
        val renaming = remember(catalog, config) { mutableStateOf<VodGroups.Group?>(null) }
        Column(
            Modifier.width(width).fillMaxSize().background(Hq.Colors.background)
                .padding(start = 10.dp, top = 12.dp, end = 6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PlaylistLabel(app)
            }
            Spacer(Modifier.height(8.dp))
            // The entries, the row modifiers, the overlays and the labels all read from the same
            // all list, so they agree on which groups exist.
            GroupBrowser(
                app = app,
                scope = scope,
                role = "vod-${kind.name}",
                entries = all.map {
                    // Each entry's key is the qualified id, and the raw id travels last, so the
                    // browser's key and selectedKey compare in the same form.
                    GroupFolders.Entry(groupsSidebarQualified(scope, kind, it.id), it.title, it.providerTitle, it.id)
                },
                // The selected group's raw id, qualified like the entries.
                selectedKey = selected?.let { groupsSidebarQualified(scope, kind, it) },
                hint = if (kind == VodKind.Movie) w.library.filterMovieGroups else w.library.filterSeriesGroups,
                active = !app.watchingActive && app.page == (if (kind == VodKind.Movie) Page.Movies else Page.Series),
                contextOwned = {
                    !app.watchingActive && app.page == (if (kind == VodKind.Movie) Page.Movies else Page.Series)
                },
                blocked = { menu.value != null || renaming.value != null },
                modifier = Modifier.weight(1f),
                onChoose = { id -> groupsSidebarOpen(owned, catalog, kind, app, id) },
                rowModifier = { id -> groupRowModifier(owned, all, menu, id) },
                leafOverlay = { id -> GroupMenuOverlay(menu, all, app, kind, renaming, owned, id) },
                leafOk = { id -> groupActionLabel(all, app, id) },
            ) { id, title -> GroupRowContent(all, app, id, title) }
            // The prompt shows only while a group is set for renaming. Dismissing it clears that
            // state, and blocked reports true for as long as it is set.
            renaming.value?.let { g ->
                TextPrompt(
                    label = w.common.renameThing(g.title),
                    note = w.library.leaveEmptyFor(g.providerTitle),
                    initial = g.title,
                    onDismiss = { renaming.value = null },
                    onDone = { title -> renameGroup(owned, app, kind, g, renaming, title) },
                )
            }
        }
    }
}
