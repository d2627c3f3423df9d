/*
 * Draws the adult hub's title grid for one kind. HubPoster renders one card with click routing, a
 * metadata caption and an episode preview. HubTitleRows gathers the hub titles of that kind and
 * the failed pages across the scoped catalogues, then passes both to HubGrid.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.AdultHub
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

@Composable
internal fun HubPoster(app: AppState, entry: PlaylistEntry, item: VodItem, from: String,
                      width: Dp = POSTER, episodes: List<AppState.HubEp> = emptyList()) {
    Column(Modifier.width(width)) {
        val poster = AdultHub.usablePoster(item.poster)
        PosterCard(
            title = item.title, poster = poster, width = width,
            onClick = remember(episodes, app, entry, item) {
                {
                    // With episodes the click resumes through pickUp and series open the title.
                    // Other items open only when extras holds "pd_site"; otherwise the click does
                    // nothing.
                    val siteId = item.extras["pd_site"]
                    when {
                        episodes.isNotEmpty() -> pickUp(app, entry, item, episodes)
                        item.isSeries -> app.openHubTitle(entry, item)
                        else -> siteId?.let { app.openHubTitle(entry, item) }
                    }
                }
            },
            rating = titleRating(item)?.label)
        Txt(item.title, Hq.Type.headline, Modifier.padding(top = 6.dp), maxLines = 2)
        // Without keys, remember keeps one lambda instance across recompositions.
        val lang = remember { { c: Int -> AdultHub.label(w.adult, c) } }
        val meta = AdultHub.descriptor(item.year, item.minutes, from, labelFor = lang)
        if (meta.isNotEmpty()) Txt(meta, Hq.Type.caption, maxLines = 1)
        episodes.take(3).forEach {
            Txt("▸ ${it.episode.title}", Hq.Type.caption,
                Modifier.padding(top = 2.dp), Hq.Colors.accent, maxLines = 1)
        }
        if (episodes.size > 3)
            Txt("+${episodes.size - 3}", Hq.Type.caption)
    }
}

/**
 * Grid of the hub titles of one kind, or a message when there are none.
 */
@Composable
internal fun HubTitleRows(app: AppState, kind: VodKind) {
    val rows = app.hubTitles(kind)
    if (rows.isEmpty()) {
        Message(w.settings.adultHubEmpty)
        return
    }
    // Pages that failed to load in any of the scoped catalogues.
    val failed = app.scoped.flatMap { app.catalogOf(it)?.pageFailed?.collectAsState()?.value.orEmpty() }.toSet()
    // The remember keys include failed, so the grid content is rebuilt whenever the set of failed
    // pages changes.
    HubGrid(app, "hub:titles:$kind", POSTER, 0.dp, content = remember(rows, app, failed) { { scope, _, _ ->
        scope.hubTitleRows(rows, app, failed)
    } })
}
