package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.controls.Hints
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason
import tv.lorvizo.tmdb.CastMember
import tv.lorvizo.words.w

/** The category grid's cells, one per title, keyed by the title's id. */
private fun LazyGridScope.categoryTitles(
    titles: List<VodItem>,
    app: AppState,
    menu: MutableState<VodItem?>,
    focused: MutableState<VodItem?>,
) {
    // Compose lazy grids reject duplicate keys, so title ids must be unique within the list.
    items(titles, key = { it.id }) { item ->
        Poster(item, app, focused, menu)
    }
}

/** Selects a season on the details page and remembers it as the title's place. */
private fun pickSeason(app: AppState, start: VodItem, season: MutableState<VodSeason?>, s: VodSeason) {
    season.value = s
    // The place is stored under the title's id, not the season's.
    app.places.season(start.id, s.id)
}

/** The details page's episode row for one season. */
private fun LazyListScope.episodeRow(eps: List<VodEpisode>, app: AppState, item: VodItem, s: VodSeason) {
    // Episode ids must be unique within one season's list, for the same reason.
    items(eps, key = { it.id }) { episode ->
        EpisodeCard(app, item, s, episode, eps)
    }
}

private fun pickPerson(person: MutableState<CastMember?>, member: CastMember) {
    person.value = member
}

/** Keeps the last pointer position over an episode card, used to place its menu. */
private fun trackPointer(pointer: MutableState<Offset>, event: PointerEvent) {
    // Only the first change's position is kept; other pointers in the same event are ignored.
    pointer.value = event.changes.first().position
}

/** Episodes that follow [e] in [all], queued after it when it plays. */
private fun episodesAfter(all: List<VodEpisode>, e: VodEpisode): List<VodEpisode> =
    all.dropWhile { it.id != e.id }.drop(1)

/** Accessibility click on an episode card: plays it with the rest of the season queued. */
private fun SemanticsPropertyReceiver.episodeClick(
    place: Library.Place?,
    app: AppState,
    series: VodItem,
    season: VodSeason,
    e: VodEpisode,
    all: List<VodEpisode>,
) {
    // The hint's flag is true only when a place exists and is neither watched nor waiting.
    onClick(label = Hints.episode(place != null && !place.watched && !place.waiting).ok) {
        // Only later episodes are queued: for all = [1, 2, 3] and e = 2 the queue is [3]. If e is
        // not in all, dropWhile empties the list and nothing is queued.
        app.playEpisode(series, season, e, episodesAfter(all, e))
        true
    }
}

/** The episode card's context menu: watched state, restart, and the whole season's watched state. */
@Composable
internal fun ColumnScope.EpisodeMenu(
    e: VodEpisode,
    series: VodItem,
    season: VodSeason,
    place: Library.Place?,
    app: AppState,
    all: List<VodEpisode>,
    menu: MutableState<IntOffset?>,
) {
    MenuHeader(episodeLabel(e), "${series.title} \u00b7 ${season.title}")
    MenuDivider()
    // A missing place counts as unwatched, so the menu offers marking it watched.
    val watched = place?.watched ?: false
    MenuItem(
        if (watched) w.library.markAsUnwatched else w.common.markAsWatched,
        Icons.Rounded.Check,
        onClick = {
            if (watched) {
                // Unwatching removes the stored place by its key rather than flipping a flag.
                place?.let { app.library.forgetPlace(it.key) }
            } else {
                markWatched(app, series, season, e)
            }
            menu.value = null
        },
    )
    // Passes 0L as the start so playback begins at the beginning, whatever place is stored.
    MenuItem(
        w.library.playFromTheStart,
        Icons.Rounded.Replay,
        onClick = {
            app.playEpisode(series, season, e, episodesAfter(all, e), 0L)
            menu.value = null
        },
    )
    // An empty season counts as all watched here, so the item offers "unwatched" and its click
    // then changes nothing.
    val allWatched = all.all { app.library.placeOf(series, it)?.watched ?: false }
    MenuItem(
        if (allWatched) w.library.markSeasonUnwatched(season.title) else w.library.markSeasonWatched(season.title),
        onClick = {
            all.forEach { ep ->
                if (allWatched) {
                    // Episodes with no stored place are skipped.
                    app.library.placeOf(series, ep)?.let { app.library.forgetPlace(it.key) }
                } else {
                    markWatched(app, series, season, ep)
                }
            }
            menu.value = null
        },
    )
}

private fun seasonsError(message: String) = w.library.couldntLoadSeasons(message)

private fun seasonTitle(season: VodSeason) = season.title

private fun pickUpToSeason(season: MutableState<VodSeason?>, step: MutableState<UpToStep>, value: VodSeason) {
    season.value = value
    step.value = UpToStep.Episode
}

private fun episodesError(message: String) = w.library.couldntLoadEpisodes(message)

private fun pickUpToEpisode(
    app: AppState,
    series: VodItem,
    s: VodSeason,
    onClose: () -> Unit,
    episode: VodEpisode,
) {
    app.setUpTo(series, s, episode)
    onClose()
}

/** Back in the up-to panel steps out one level, closing from the first step. */
private fun upToBack(onClose: () -> Unit, step: MutableState<UpToStep>) {
    when (step.value) {
        UpToStep.Choice -> onClose()
        UpToStep.Season -> step.value = UpToStep.Choice
        UpToStep.Episode -> step.value = UpToStep.Season
    }
}
