/*
 * Draws the hub page: a row of tab pills with a search field, then the selected tab's content or,
 * while a query is entered, the search results instead. The tab comes from app.hubTabIndex, and
 * searching swaps each pill from picking a tab to toggling a result kind in app.hubOff. Per-kind
 * counts from app.hubCounts drive the pill labels, dimming and highlighting, and HubSearch.lit
 * turns them with hubOff into the highlighted set.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.HubSearch
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

private val CHANNEL_TILE = 240.dp
private val GRID_GAP = 12.dp

/** The hub's width. */
private var hubWidth = 800f

@Composable
fun AdultHubPage(app: AppState) {
    // Clamping guards a stale index: with three tabs, an index of 5 opens the last tab and -1
    // opens the first.
    val tab = HubTab.entries[app.hubTabIndex.coerceIn(0, HubTab.entries.size - 1)]
    // Opens the hub's categories whenever the hub switch or the playlists change.
    LaunchedEffect(app.limits.hubOn, app.playlists) { app.openHubCategories() }
    // Clearing the search lights every filter again. Keyed on whether the field is blank,
    // not on its text.
    val searching = app.hubQuery.isNotBlank()
    LaunchedEffect(searching) { if (!app.hubQuery.isNotBlank()) app.hubOff = emptySet() }
    // Outside a search the map is empty, so every counts[k] lookup below falls back to 0.
    val counts = if (searching) app.hubCounts() else emptyMap()
    val lit = HubSearch.lit(counts, app.hubOff)
    Column(
        Modifier.fillMaxSize().padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 16.dp)
    ) {
        // One pill per tab; while searching each shows its result count and dims when empty.
        Row(
            Modifier.padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each when covers all three tabs, so adding a HubTab entry needs a branch in both.
            HubTab.entries.forEach { t ->
                val k = when (t) {
                    HubTab.Channels -> HubSearch.Kind.Live
                    HubTab.Movies -> HubSearch.Kind.Films
                    HubTab.Series -> HubSearch.Kind.Series
                }
                val label = when (t) {
                    HubTab.Channels -> w.common.liveTv
                    HubTab.Movies -> w.common.movies
                    HubTab.Series -> w.common.series
                }
                // While searching, a pill is highlighted when its kind is in lit, and its last
                // argument is true only when the count is positive; a count of 0 also drops the
                // pill to 0.4 alpha.
                if (!searching) PillButton(label, { app.hubTab(t.ordinal) }, t == tab)
                else Box(Modifier.alpha(if ((counts[k] ?: 0) == 0) 0.4f else 1f)) {
                    PillButton(
                        "$label  ${counts[k] ?: 0}",
                        { app.hubOff = HubSearch.toggle(k, counts, app.hubOff) },
                        k in lit, counts[k] ?: 0 > 0
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            HubSearchField(app)
        }
        // Reads each catalogue's state so the page recomposes when its titles arrive.
        app.scoped.forEach { pl -> app.catalogOf(pl)?.let { cat ->
            cat.vod.collectAsState().value; cat.state.collectAsState().value
        } }
        // The weight gives the body all the height the pill row leaves over.
        Box(Modifier.weight(1f)) {
            // A non-blank query shows results whichever tab is selected.
            if (app.hubQuery.isNotBlank()) HubSearchResults(app)
            else when (tab) {
            HubTab.Channels -> {
                val rows = app.hubChannels()
                // An empty channel list shows a message rather than an empty grid.
                if (rows.isEmpty()) Message(w.settings.adultHubEmpty)
                else HubGrid(app, "hub:live", CHANNEL_TILE, 68.dp) { cols, tile ->
                    adultRows(app, rows, cols, tile)
                }
            }
            // Movies and Series share one composable and differ only in the VodKind passed.
            HubTab.Movies -> HubTitleRows(app, VodKind.Movie)
            HubTab.Series -> HubTitleRows(app, VodKind.Series)
        }
        }
    }
}
