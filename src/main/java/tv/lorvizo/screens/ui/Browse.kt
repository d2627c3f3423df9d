/*
 * Browse builds the movies or series home screen from the app's catalog, library, rating and
 * settings state. It orders and renames the source's categories, then assembles the Continue
 * watching, new episodes, My List and popular rails, each minus what the hub hides. Before drawing
 * anything, it returns early with a message when there is no playlist, when the portal turned the
 * source away and nothing loaded, while categories are still loading, or when the user's filters
 * leave no row. Two local states steer the screen: `focused` picks the hero title, and
 * `menuTarget` opens a title menu inside a single row.
 */
package tv.lorvizo.screens.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.portal.PortalTurnedAway
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

// ======================================================================================
//  Browse — home: showcase, Continue watching, then categories.
// ======================================================================================

@Composable
internal fun Browse(app: AppState, kind: VodKind) {
    val loaded by app.catalog.vod.collectAsState()
    val loadedCategories by app.catalog.vodCategories.collectAsState()
    val candidates by app.popularCandidates.collectAsState()
    // Read so the screen recomposes when the popular ranking changes.
    app.ratings.popular.collectAsState().value
    app.store.items
    val isMoviesView = kind == VodKind.Movie

    // The user's rows: the source's categories in the user's order. A renamed row
    // gets a copy carrying its new name; the id stays the key.
    val all = app.catalog.categoriesOf(kind)
    // Lookup by id lets `mapNotNull` drop any row from `VodGroups.rows` whose id has no category
    // in the catalog.
    val byId = all.associateBy { it.id }
    val categories =
        VodGroups.rows(all.map { it.id }, app.vodMarks(kind), app.vodOpen(kind), app.limits.lockedOut)
            .mapNotNull { (id, name) ->
                byId[id]?.let { cat -> if (name != null) cat.copy(title = name) else cat }
            }
    // Continue watching, minus what the hub hides.
    val continueWatchingRaw = continueCards(app, kind).filterNot { app.hubHides(it.fp, it.item) }
    // New episodes are series-only and limited to the current source.
    val newEpisodesRaw =
        if (kind == VodKind.Series) {
            // Only episodes from the source currently loaded qualify, so switching sources hides
            // another source's progress.
            app.library.newEpisodes().filter { it.place.fp == app.catalog.sourceFp && !app.hubHides(it.place.fp, it.place.item) }
        } else {
            emptyList()
        }
    // Continue cards and new episodes are merged here, and the cast below assumes every continuing
    // card is a `Library.Place`.
    val oac = oneCardAShow(app, continueWatchingRaw, newEpisodesRaw)
    val continueWatching = oac.continuing.map { it.card as Library.Place }
    // Keys of the Continue cards that carry something new.
    val hasUnseen =
        oac.continuing.filter { it.isNew }.map { (it.card as Library.Place).key }.toSet()
    // Episodes that `oneCardAShow` kept apart from the Continue rail feed the separate
    // new-episodes rail.
    val nextEpisodes = oac.next
    val onForTonight =
        app.library.myList().filter { it.kind == kind && !app.hubHides(it) }
    // The line shown under each Continue card.
    val continueReason = TogetherMarks(app)
    // The caption from `TogetherMarks` wins, then the plain subtitle, then an empty string, so a
    // card always gets a non-null line.
    val marks: (Library.Place) -> String = { p ->
        continueReason.caption(p.item, p.fp, continueSubtitle(p)) ?: continueSubtitle(p).orEmpty()
    }

    // Keyed on kind, so switching between movies and series clears the featured title, while
    // `menuTarget` survives the switch.
    var focused by remember(kind) { mutableStateOf<Pair<VodItem, String?>?>(null) }
    var menuTarget by remember { mutableStateOf<Pair<String, VodItem>?>(null) }
    val turnedAway by app.catalog.turnedAway.collectAsState()
    if (app.config == null) {
        Message(w.library.noPlaylistYet, w.library.addOneInSettings)
        return
    }
    // A turned-away source is reported only while no categories have loaded. Once any have loaded,
    // the rows show despite the flag.
    if (loadedCategories.isEmpty() && turnedAway) {
        Message(
            if (isMoviesView) w.library.couldntLoadMovies else w.library.couldntLoadSeries,
            PortalTurnedAway.MESSAGE,
        ) { SettingsLink(app) }
        return
    }
    // With no categories and no turn-away, the screen treats the source as still loading and shows
    // a spinner.
    if (loadedCategories.isEmpty()) {
        Message(
            if (isMoviesView) w.library.loadingMovies else w.library.loadingSeries,
            w.library.theyllAppear,
        ) { LoadingMark(modifier = Modifier.align(Alignment.CenterHorizontally)) }
        return
    }
    // Categories loaded but every row was dropped by the user's marks, open flags or lockout, so
    // an empty-state message is shown instead.
    if (categories.isEmpty()) {
        Message(
            if (isMoviesView) w.library.noMoviesHere else w.library.noSeriesHere,
            if (isMoviesView) w.library.noMoviesOffered else w.library.noSeriesOffered,
        )
        return
    }

    // The showcase features the focused title, else the first Continue card,
    // else the first title of the first row that has any.
    val showcase =
        focused
            ?: continueWatching.firstOrNull()?.let { place -> place.item to marks(place) }
            ?: categories.firstNotNullOfOrNull { cat -> loaded[cat.id]?.firstOrNull() }?.let { it to null }

    // SideEffect publishes the choice only after this composition is applied. `app.showcase`
    // becomes null when nothing can be featured.
    SideEffect { app.showcase = showcase?.first }

    Column(
        Modifier.fillMaxSize().padding(start = 32.dp, top = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Header: the groups editor's icon while it is open, else the playlist label.
        Row(Modifier.padding(end = 32.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (app.vodGroupsOpen) {
                HideGroupsIcon(app)
                Spacer(Modifier.width(6.dp))
            } else {
                PlaylistLabel(app)
            }
        }
        // The hero's height follows the featured title.
        val showcaseHeight = showcase?.first?.let { heroHeight(it) } ?: SHOWCASE_HEIGHT
        // Moving focus between titles of different hero heights animates the change over 250 ms
        // instead of jumping.
        val heroH by animateDpAsState(showcaseHeight, tween(250), label = "hero-height")
        Box(Modifier.fillMaxWidth().height(heroH).padding(end = 32.dp)) {
            showcase?.let { (item, why) -> Showcase(item, why) }
        }
        // Row scroll position is kept per page.
        val rowState = app.places.list("rows:${if (kind == VodKind.Series) Page.Series else Page.Movies}")
        // The 96 dp bottom padding lets the last row scroll clear of the screen's lower edge.
        LazyColumn(Modifier.fillMaxSize(), rowState, contentPadding = PaddingValues(bottom = 96.dp)) {
            // Fixed rails use keys starting with "__" and category rows use "c" plus the id, so
            // the two kinds of key cannot collide.
            if (continueWatching.isNotEmpty()) item(key = "__continue") {
                Rail(
                    w.library.continueWatchingSection, continueWatching, denseShelf = kind == VodKind.Series,
                    onFocused = { p -> focused = p.item to marks(p) },
                    tag = { p -> if (p.key in hasUnseen) w.common.newBadge else null },
                    reason = marks,
                    bleed = true,
                ) { _, p -> app.resume(p) }
            }
            // Focusing a new-episode card features its show with no caption line.
            if (nextEpisodes.isNotEmpty()) item(key = "__new-episodes") {
                Rail(
                    w.ep.forYou, nextEpisodes, denseShelf = true,
                    onFocused = { p -> focused = p.place.item to null },
                    tag = { p -> if (p.isNew) w.common.newBadge else null },
                    reason = { it.caption },
                ) { _, p -> app.resume(p.place) }
            }
            // Titles from My List of this kind appear here, and selecting one opens the title
            // rather than resuming playback.
            if (onForTonight.isNotEmpty()) item(key = "__myList") {
                Rail(
                    w.library.onForTonight,
                    onForTonight,
                    denseShelf = kind == VodKind.Series,
                    reason = { w.home.reasonTogether }, bleed = true,
                ) {
                    _, item -> app.openTitle(item)
                }
            }
            // The popular shelf receives the visible category ids and may return null, in which
            // case no rail is added. Its key includes the rail id, so a different shelf gets a
            // fresh item.
            popularShelf(app, candidates, categories.map { it.id }.toSet(), kind)?.let { rail ->
                item(key = "__popular-${rail.id}") {
                    Rail(
                        rail.name, rail.items, denseShelf = kind == VodKind.Series,
                        reason = { w.home.popularReason },
                    ) {
                        _, item -> app.openTitle(item)
                    }
                }
            }
            // One row per category, keyed by its id.
            categories.forEach { cat ->
                val items = loaded[cat.id] ?: return@forEach
                // Categories whose titles have not loaded yet are skipped, so a row appears only
                // once it has items.
                item(key = "c${cat.id}") {
                    // A long press records this row's id with the title. Only the row whose id
                    // matches renders `TitleMenu`, and dismissing the menu clears `menuTarget`.
                    Rail(
                        cat.title,
                        items,
                        denseShelf = kind == VodKind.Series,
                        onFocused = { focused = it to null },
                        bleed = true,
                        onLongSelect = { menuTarget = cat.id to it },
                    ) {
                        _, item ->
                        app.openTitle(item)
                    }
                    // The menu of a title held in this row opens at the row's corner.
                    menuTarget?.takeIf { it.first == cat.id }?.let { (_, item) ->
                        TitleMenu(app, item, IntOffset.Zero) { menuTarget = null }
                    }
                }
            }
        }
    }
}
