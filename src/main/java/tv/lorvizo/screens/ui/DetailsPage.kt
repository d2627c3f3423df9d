package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import tv.lorvizo.account.Art
import tv.lorvizo.account.synopsis
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodSeason
import tv.lorvizo.tmdb.CastMember
import tv.lorvizo.words.w

/**
 * The detail page of a movie or series: its art, cast, actions, seasons and episodes, and
 * related titles.
 *
 * @param app The shared app state.
 * @param start The title as it was opened; shown until the source's details arrive.
 */
@Composable
fun DetailsPage(app: AppState, start: VodItem) {
    // Playback started from a click runs in this scope, which ends when the page leaves
    // composition.
    val scope = rememberCoroutineScope()

    // The source's full details of the title, falling back to [start] when there are none or
    // loading fails.
    val fullState = produceState(initialValue = start, key1 = start.id) {
        // A missing source, a null result or a thrown error all leave the page on start rather
        // than failing it.
        value = runCatching { app.catalog.source?.vodDetails(start) }.getOrNull() ?: start
    }

    // Art is looked up only when the ratings allow it, and kept only when the adult-content
    // rules allow it. A title without a TMDB id of its own takes the one from the full details.
    val fullItem = fullState.value
    val artState = produceState<Art?>(initialValue = null, fullItem) {
        // A title with no TMDB id of its own borrows the one from the full details. Keying on
        // fullItem reruns this lookup once those details arrive.
        val asked = start.copy(tmdbId = start.tmdbId ?: fullState.value.tmdbId)

        val lookup = app.ratings.lookupOf(asked)
        // With Never, no account lookup is made and the page keeps its own art.
        if (lookup == AdultContent.Lookup.Never) {
            value = null

            return@produceState
        }

        val art = app.account.title(asked)?.takeIf { AdultContent.allows(lookup, asked, it) }

        // Only art that passed the adult-content check is reported back to the ratings.
        if (art != null) app.ratings.learned(asked, art)

        value = art
    }
    val art = artState.value

    // Related titles in the playlist, at most 20, shown only when there are at least three.
    val vod by app.catalog.vod.collectAsState()
    // With two or fewer matches the list is empty and the related row at the bottom is skipped. A
    // playlist change recomputes it.
    val more = remember(art, vod) {
        inPlaylist(app, art?.related.orEmpty(), fullItem)
            .take(20)
            .takeIf { it.size >= 3 }
            .orEmpty()
    }

    // The cast member whose panel is open, if any.
    val personState = remember(start.id) { mutableStateOf<CastMember?>(null) }

    // The panel closes by clearing the open cast member.
    personState.value?.let { person ->
        PersonPanel(app, person, fullItem) { personState.value = null }
    }

    // Art replaces the poster and backdrop only where it has one, and falls back to the source's
    // own.
    val shown = art?.let {
        fullItem.copy(
            poster = art.poster ?: fullItem.poster,
            backdrop = art.backdrop ?: fullItem.backdrop,
            description = art.synopsis(fullItem.description),
        )
    } ?: fullItem

    // Publishes the shown title as the app's showcase.
    SideEffect { app.showcase = shown }

    // This follows the shown title, so the layout can switch once the full details give a
    // different kind.
    val series = shown.kind == VodKind.Series

    // Keyed on the title id, so opening another title starts these from empty.
    val seasonsState = remember(start.id) { mutableStateOf<List<VodSeason>?>(null) }
    val seasonState = remember(start.id) { mutableStateOf<VodSeason?>(null) }
    val episodesState = remember(start.id) { mutableStateOf(mapOf<String, List<VodEpisode>>()) }
    val error = remember(start.id) { mutableStateOf<String?>(null) }

    // Read for its side effect only; the value is unused.
    app.store.items

    // Per title and series flag: loads the seasons and picks the one to show.
    LaunchedEffect(start.id, series) {
        if (!series) return@LaunchedEffect

        // This reruns when the series flag changes, so a series flag known only after the details
        // load still starts it. A null source throws inside runCatching and ends in onFailure like
        // any other error.
        runCatching { app.catalog.source!!.seasons(start) }
            .onSuccess { list ->
                seasonsState.value = list

                if (list.isEmpty()) error.value = w.library.noEpisodes

                // The remembered season first, then the season of the first episode place,
                // then the first season.
                val places = app.library.episodePlaces(start)

                // On an empty list, every choice is null, so no season is picked and the error
                // from above shows instead.
                val restored = list.firstOrNull { it.id == app.places.season(start.id) }
                    ?: list.firstOrNull { places.firstOrNull()?.seasonId == it.id }

                seasonState.value = restored ?: list.firstOrNull()
            }
            .onFailure { error.value = w.library.couldntLoadTitle(it.message.orEmpty()) }
    }

    // The episodes of whichever season is showing, loaded once each.
    val currentSeason = seasonState.value

    // Keyed on the season id, so picking a season starts its load.
    LaunchedEffect(currentSeason?.id) {
        val season = seasonState.value ?: return@LaunchedEffect

        // Episodes are cached per season id, so switching back to a season never reloads it.
        if (season.id in episodesState.value) return@LaunchedEffect

        runCatching { app.catalog.source!!.episodes(start, season) }
            .onSuccess { episodesState.value = episodesState.value + (season.id to it) }
            .onFailure {
                if (it is CancellationException) throw it
                error.value = w.library.couldntLoadTheEpisodes
            }
    }

    val playKind = if (series) VodKind.Series else VodKind.Movie

    // Where playback stands: the first episode place for a series, the title's own place for a
    // movie.
    val place = if (series) app.library.episodePlaces(shown).firstOrNull() else app.library.placeOf(shown)

    Column(
        modifier = Modifier
            .fillMaxSize()
            // Scroll state kept per page step.
            .verticalScroll(app.places.scroll(app.stepKey(Step(if (series) Page.Series else Page.Movies, VodRoute.Details(start)))))
            .padding(start = 32.dp, top = 12.dp, end = 32.dp, bottom = 40.dp),
    ) {
        // Back returns to the list of this title's kind.
        Back { route(app, playKind, null) }

        Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
            // Series posters are narrower than movie posters.
            val posterWidth = if (series) 210.dp else 240.dp

            // Without a poster, a placeholder card shows the title and any logo.
            shown.poster.let { poster ->
                if (poster == null) {
                    PosterCard(
                        shown.title,
                        null,
                        posterWidth,
                        { },
                        logo = art?.logo,
                    )
                } else {
                    RemoteImage(
                        poster,
                        modifier = Modifier
                            .width(posterWidth)
                            .aspectRatio(2f / 3f)
                            .clip(Hq.Shapes.panel),
                        title = shown.title,
                    )
                }
            }

            Column(modifier = Modifier.weight(1f)) {
                // With zero seasons the showcase gets no season-count line.
                val seasonCount = seasonsState.value?.size?.takeIf { it > 0 }

                Showcase(
                    item = shown,
                    subtitle = null,
                    // The poster stands beside this column already, so the text takes the width.
                    fill = 1f,
                    lines = 6,
                    logoWidth = 440.dp,
                    logoHeight = 116.dp,
                    logo = art?.logo,
                    fact = seasonCount?.let { w.library.seasonsCount(it) },
                )

                Spacer(Modifier.height(10.dp))

                shown.cast
                    // The plain cast line only when the art has no cast of its own.
                    ?.takeIf { art?.cast?.isEmpty() ?: true }
                    ?.let { Txt(w.library.starring(it), Hq.Type.callout, maxLines = 2) }

                shown.director?.let {
                    Txt(w.library.directedBy(it), Hq.Type.callout)
                }

                TogetherMarks(app).with(shown, app.catalog.sourceFp)?.let { line ->
                    Spacer(Modifier.height(8.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TogetherBadge()

                        Txt("  $line", Hq.Type.callout)
                    }
                }

                Spacer(Modifier.height(18.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (!series) {
                        // Only a started, unwatched place counts as something to resume.
                        val resume = place?.takeIf { !it.watched && it.positionMs > 0 }

                        PillButton(
                            label = if (resume != null) w.library.resumeLeft(clock(resume.left)) else w.common.play,

                            onClick = { app.playTitle(shown) },
                        )

                        // Start over plays from position 0 and ignores the saved place.
                        if (resume != null) {
                            PillButton(w.common.startOver, { app.playTitle(shown, 0) }, false)
                        }

                        val watched = place?.watched == true

                        PillButton(
                            if (watched) w.library.watched else w.common.markAsWatched,
                            {
                                if (watched) {
                                    // Marking watched again forgets the place, so the title reads
                                    // as unwatched.
                                    place?.let { app.library.forgetPlace(it.key) }
                                } else {
                                    // Both times are the running length in ms, or 1 minute when it
                                    // is unknown. For example, 90 minutes gives 5_400_000.
                                    app.library.savePlace(shown, (shown.minutes ?: 1) * 60_000L, (shown.minutes ?: 1) * 60_000L, true)
                                }
                            },
                            false,
                        )
                    } else {
                        val list = seasonsState.value

                        PillButton(
                            label = when {
                                list == null -> w.common.loading
                                // A waiting place reads as play, not resume. A missing season or
                                // episode number shows as 0.
                                place != null && !place.watched && !place.waiting -> w.library.resumeEpisode((place.season ?: 0).toString(), (place.episode ?: 0).toString())
                                place != null -> w.library.playEpisode((place.season ?: 0).toString(), (place.episode ?: 0).toString())
                                else -> w.common.play
                            },
                            enabled = list != null,
                            onClick = {
                                if (place != null && !place.watched) {
                                    // Any unwatched place is resumed, including a waiting one.
                                    // Otherwise playback starts from the loaded seasons.
                                    app.resume(place)
                                } else {
                                    scope.launch { AutoPlayFirstEpisode(list, episodesState, app, shown)(this) }
                                }
                            },
                        )
                    }

                    val inList = app.library.inMyList(shown)

                    PillButton(
                        if (inList) w.library.inMyList else w.common.myList,
                        { app.setMyList(shown, !inList) },
                        false,
                    )

                    if (series) {
                        PillButton(w.library.whereImUpTo, { app.askUpTo = shown }, false)
                    }

                    // Together needs a signed-in account with more than one profile, and a title
                    // that is shared or has a show for it.
                    if (app.account.signedIn && (app.account.saved?.profiles ?: emptyList()).size > 1 &&
                        (app.sharesTogether(shown) || app.library.anyShowFor(shown) != null)
                    ) {
                        PillButton(w.common.together, { app.togetherFor = shown }, false)
                    }
                }

                error.value?.let {
                    Spacer(Modifier.height(10.dp))

                    Txt(it, Hq.Type.callout, color = Hq.Colors.danger)
                }
            }
        }

        if (series) {
            Spacer(Modifier.height(26.dp))

            val list = seasonsState.value

            if (list == null) {
                Txt(w.library.loadingEpisodes, Hq.Type.callout)
            } else if (list.size > 1) {
                // A pill per season; the chosen one is highlighted.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (option in list) {
                        val chosen = option.id == currentSeason?.id

                        // The pick is saved per title, so the season is restored the next time
                        // this page opens.
                        Box(
                            modifier = Modifier
                                .clip(Hq.Shapes.pill)
                                .background(if (chosen) Hq.Colors.accent.copy(alpha = 0.85f) else Color(0x14FFFFFF))
                                .clickable { app.places.season(start.id, option.id); seasonState.value = option }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            // The episode count is added only when the season reports one.
                            Txt(
                                option.title + (option.episodes.takeIf { it.isNotEmpty() }?.let { "  ·  ${it.size}" } ?: ""),
                                Hq.Type.body,
                                color = if (chosen) Color.White else Hq.Colors.textPrimary,
                            )
                        }
                    }
                }
            } else {
                // A single season gets a heading instead of pills. An empty list shows nothing
                // here.
                list.firstOrNull()?.let { Txt(it.title, Hq.Type.headline) }
            }

            Spacer(Modifier.height(14.dp))

            val eps = currentSeason?.id?.let { episodesState.value[it] }

            if (currentSeason != null && eps == null) {
                Txt(w.library.loadingEpisodes, Hq.Type.callout)
            }

            if (currentSeason != null && eps != null) {
                SideRow {
                    items(eps) { episode -> EpisodeCard(app, shown, currentSeason, episode, eps) }
                }
            }
        }

        // The cast row appears only when the art has cast. The plain cast line above covers the
        // other case.
        art?.cast
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                Spacer(Modifier.height(14.dp))

                CastRow(it) { member -> personState.value = member }
            }

        if (more.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))

            TitlesLine(app, w.library.moreLikeThis, more)
        }
    }
}
