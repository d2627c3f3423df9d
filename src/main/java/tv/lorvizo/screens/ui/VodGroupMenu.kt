package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

// ==================================================================================
// MOVIES & SERIES — the upstream Library, in the panel's visual language.
//
//   • A single collection page (no section-internal tabs): search +
//     in-library facet (genre/status from the item metadata) + sort, and the
//     uniform dense list — drilling into a markedly different layout would be
//     jarring on Where type, so the two collections share one body.
//   • Tap a row → full-screen DETAILS: backdrop/cover hero, plot, cast,
//     director, genres and a poster strip for a series; for a movie acquire
//     any source + quality + name-match and Watch.
//   • Watching is a full-screen overlay above an always-mounted PlayerSession
//     (from PlayerHost) — the quality variants ride a MagnaPlay control bus.
//     Transport only tears the player's surface down, so the view behind is
//     intact to return to, and re-entering a title is instant (the session
//     remembers source + position).
// ==================================================================================
@Composable
internal fun VodGroupMenu(
    app: AppState,
    kind: VodKind,
    g: VodGroups.Group,
    shown: List<VodGroups.Group>,
    at: IntOffset,
    onRename: () -> Unit,
    owned: () -> Boolean,
    onDismiss: () -> Unit
) {
    HqMenu(at = at, onDismiss = onDismiss) {
        vodGroupMenuItems(g, onRename, shown.indexOfFirst { it.id == g.id }, app, kind, shown, owned, onDismiss)
    }
}

// A null route pops one step.
internal fun AppState.route(kind: VodKind, route: VodRoute?) {
    if (route == null) { goBack(); return }
    go(Step(if (kind == VodKind.Series) Page.Series else Page.Movies, route))
}

// Stops any playback first. Pushed on top of wherever the card lives:
// a Continue-watching tile lives on Home, a row's lives on Movies/Series.
fun AppState.openTitle(item: VodItem) {
    // When ordinary navigation is not allowed, the tap does nothing.
    if (!ordinaryAllowed) return
    if (watching != null) stopWatching()
    // Any kind other than Series opens as a Movie.
    val kind = if (item.kind == VodKind.Series) VodKind.Series else VodKind.Movie
    // On Movies or Series, details go to the page matching the item's kind. Elsewhere they stack
    // on the current page, so back returns there.
    if (page == Page.Movies || page == Page.Series) route(kind, VodRoute.Details(item))
    else go(Step(page, VodRoute.Details(item)))
}
