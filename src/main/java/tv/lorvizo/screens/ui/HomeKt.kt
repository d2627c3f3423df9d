/*
 * Builds the home screen from the catalog, the starter channel sources, ratings, the library and
 * sports. Each row in the saved layout becomes a composable only when it has content, and the
 * starter rows are slotted in ahead of the channel row. Shared state such as `focused`, `starters`
 * and the menus is set by the rows' callbacks and read back to choose the hero at the top.
 * `starters` is asked of `homeStart` whenever its keys change, and an effect asks again whenever
 * it is null while groups exist. With no rows, a welcome message replaces the list.
 */
package tv.lorvizo.screens.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.home.HomeStart
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.ratings.PopularList
import tv.lorvizo.ratings.Popularity
import tv.lorvizo.ratings.Top10
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.sports.SportsHome
import tv.lorvizo.sports.TimeOnly
import tv.lorvizo.tmdb.BecauseYouWatched
import tv.lorvizo.tmdb.InPlaylist
import tv.lorvizo.words.w

/**
 * Hero height used when the focus is not a title, or there is no focus at all.
 */
private val HOME_SHOWCASE_HEIGHT = 190.dp

@Composable
fun Home(app: AppState) {
    // Keys `pickMenu` below, so an open pick menu is dropped when the profile changes.
    val homeOwner = app.account.profileId
    val state by app.catalog.state.collectAsState()
    // The value is discarded; reading it subscribes this composable, so guide updates recompose
    // it.
    app.catalog.guide.collectAsState()
    val starterSources = app.homeChannelSources()
    // Observe every starter source, so a source landing rebuilds the groups.
    starterSources.forEach { (_, c) ->
        c.state.collectAsState().value
        // Reading each source's guide here makes a guide change recompose, which feeds the
        // guide-presence key of `starters`.
        c.guide.collectAsState().value
    }
    // Source states are part of the keys, so a source finishing its load changes the key list and
    // rebuilds the groups.
    val starterGroups = remember(
        starterSources.map { it.second.state.value },
        app.store.items,
        app.account.profileId,
        app.homeMixes,
        app.prefs.chosenPlaylist,
        app.homeCopyRevision,
    ) {
        app.homeChannelGroups()
    }
    // Any change in these keys asks homeStart for a fresh view at once: asked a frame later, the
    // list kept the rows already shown on top and the starter rows landed above them, out of sight.
    var starters by remember(
        app.account.profileId,
        app.kids,
        app.homeMixes,
        app.prefs.chosenPlaylist,
        starterSources.map { it.first.id to it.second.sourceFp },
        // The guide lands after the channels; its first arrival asks again for what is on now.
        starterSources.map { it.second.guide.value.isNotEmpty() },
        app.homeStartRevision,
        app.filled,
        app.fullScreen,
    ) {
        // Empty groups give null, which the effect below fills in once groups appear.
        mutableStateOf(starterGroups.takeIf { it.isNotEmpty() }?.let { app.homeStart(it) })
    }
    // Records the first home visit only once: a stored value above zero is never overwritten.
    LaunchedEffect(app.account.profileId, app.homeVisible) {
        if (app.homeVisible && app.prefs.homeFirstSeenAt <= 0L) {
            app.prefs.homeFirstSeenAt = nowMillis()
        }
    }
    // Also runs after the pick row sets `starters` to null, so a finished pick gets a fresh
    // `homeStart` result right away while groups exist.
    LaunchedEffect(starterGroups, starters) {
        if (starters == null && starterGroups.isNotEmpty()) {
            starters = app.homeStart(starterGroups)
        }
    }
    // Maps each channel key to its group and channel; if two groups yield the same key, `toMap`
    // keeps the later pair.
    val starterByKey = remember(starterGroups) {
        starterGroups.flatMap { g -> g.channels.map { g.channelKey(it) to (g to it) } }.toMap()
    }
    // Keeps `onNow` order and drops keys with no matching starter channel.
    val starterChannels = (starters?.onNow ?: emptyList()).mapNotNull(starterByKey::get)
    var pickMenu by remember(homeOwner) { mutableStateOf<IntOffset?>(null) }
    val vodLoaded by app.catalog.vod.collectAsState()
    val popularLists by app.ratings.popular.collectAsState()
    // Read only to subscribe to store changes.
    app.store.items
    // Stays empty until the catalog is Ready, so reminders get no channel lookup before then.
    val byId = (if (state is Catalog.State.Ready) app.allChannels() else emptyList()).associateBy { it.id }
    val mixes = app.homeMixes
    // Without mixes, the home rows keep to the current source.
    val only = app.catalog.sourceFp.takeIf { !mixes && it.isNotEmpty() }
    // With mixes and more than one playlist, cards name the playlist they come from.
    val whose = app.current?.name?.takeIf { mixes && app.playlists.size > 1 }
    val merged = app.library.homeLayout(app.kids)
    val layout = merged.layout
    // Continue cards and new episodes pass through the same source and hub filters before being
    // merged; the last argument says whether the continue row is in the layout.
    val one = oneCardAShow(
        app,
        continueCards(app, null).filter { (only == null || it.fp == only) && !app.hubHides(it.fp, it.item) },
        app.library.newEpisodes().filter { (only == null || it.place.fp == only) && !app.hubHides(it.place.fp, it.place.item) },
        layout.shown.any { it.id == "continue" },
    )
    // The cast assumes every continuing card is a `Library.Place`; any other type would throw
    // `ClassCastException`.
    val continuing = one.continuing.map { it.card as Library.Place }
    val newOnes = one.continuing.filter { it.isNew }.map { (it.card as Library.Place).key }.toSet()
    val nextEpisodes = one.next
    val now = nowMillis()
    // Ended reminders and those whose channel id is a `TimeOnly` id are left out.
    val reminders = app.library.reminders()
        .filter { it.endsAt > now && !TimeOnly.isId(it.channelId) }
    val (yourChannels, recentChannels) = app.homeOwnChannels()
    val yours = yourChannels.map { it.channel }
    val recent = recentChannels.map { it.channel }
    val firstOwn = remember { FocusRequester() }
    val myList = app.library.myList().filter { !app.hubHides(it) }
    val marks = TogetherMarks(app)
    val cwLine: (Library.Place) -> String = remember(marks) { { marks.title(it) } }
    // The newest rows take the first category that has loaded titles.
    val newMovies = app.catalog.categoriesOf(VodKind.Movie).firstOrNull { !vodLoaded[it.id].isNullOrEmpty() }
    val newShows = app.catalog.categoriesOf(VodKind.Series).firstOrNull { !vodLoaded[it.id].isNullOrEmpty() }
    // Per kind with a popular list: when adult content is out, adult categories and censored
    // titles are dropped, and `limits` must allow each title. The two ranked lists are joined,
    // sorted by `PopularList.ORDER` on each pair's second value, and cut to 30. A kind with no
    // list adds nothing.
    val popular = listOf(VodKind.Movie, VodKind.Series).flatMap { kind ->
        val list = popularLists[kind] ?: return@flatMap emptyList()
        val out = app.adultOut
        val shown = app.catalog.categoriesOf(kind)
            .filter { !(out && app.adultCategory(it.id)) }
            .flatMap { vodLoaded[it.id] ?: emptyList() }
            .filter { !(out && it.censored) && app.limits.shows(it.censored) }
        Popularity.ranked(shown, list, TitleRatings::titleKey)
    }.sortedWith(compareBy(PopularList.ORDER) { it.second }).take(30).map { it.first }

    // One kind's ranked titles, for the top-10 merge.
    fun chart(kind: VodKind) = popularLists[kind]?.let { list ->
        Popularity.ranked(app.catalog.categoriesOf(kind).flatMap { vodLoaded[it.id].orEmpty() }, list, TitleRatings::titleKey)
    }.orEmpty()

    val top10 = Top10.merge(chart(VodKind.Movie), chart(VodKind.Series)).map { it.item }
    // Places from the current source that are not waiting or catch-up become `Seen` entries, typed
    // "movie" or "tv". Each item that `recent` returns is then mapped back to its library item by
    // id and source, and ids with no such place are dropped.
    val lasts = BecauseYouWatched.recent(
        app.library.places()
            .filter { !it.waiting && it.fp == app.catalog.sourceFp && it.item.kind != VodKind.Catchup && !(app.adultOut && it.item.censored) }
            .map {
                BecauseYouWatched.Seen(
                    0L,
                    it.item.id,
                    if (it.item.kind == VodKind.Movie) "movie" else "tv",
                    it.updatedAt,
                    it.watched,
                    it.positionMs,
                    it.durationMs,
                )
            },
    ).mapNotNull { s ->
        app.library.places().firstOrNull {
            it.item.id == s.id && it.fp == app.catalog.sourceFp && it.item.kind != VodKind.Catchup
        }?.item
    }
    // Starts as null and restarts when the watched ids, the loaded VOD or the sign-in changes; the
    // row stays hidden until `choose` produces a title and its cards.
    val because by produceState<Pair<String, List<VodItem>>?>(
        null,
        lasts.map { it.kind to it.id },
        vodLoaded,
        app.account.signedIn,
    ) {
        val (_, chosen) = BecauseYouWatched.choose(lasts, { InPlaylist.plainTitle(it.title) }) { becauseArtLookup(app, it) }
        value = chosen?.let { (item, cards) -> item.title to cards }
    }
    var focused by remember { mutableStateOf<HomeFocus?>(null) }
    var menu by remember { mutableStateOf<Library.Place?>(null) }
    var channelMenu by remember { mutableStateOf<SourceChannel?>(null) }
    // Rows that joined the layout are announced once, then saved.
    LaunchedEffect(merged.arrived) {
        if (merged.arrived.isEmpty()) return@LaunchedEffect
        app.say(w.home.newOnHome(merged.arrived.joinToString(", ") { it.name }))
        // Saving the merged layout means the same rows do not count as arrived next time.
        app.library.saveHomeLayout(merged.layout)
    }
    // Read only so that sports updates recompose.
    app.catalog.sportsAhead.collectAsState().value
    val sportsFollows = app.library.sportsFollows()
    // Sports are fetched only for a non-kids profile with the row on and at least one follow;
    // otherwise `EMPTY` is used.
    val sports = if (!app.kids && layout.isOn("sports") && sportsFollows.isNotEmpty()) app.sports() else SportsView.EMPTY
    // Times go in as seconds, since `nowMillis()` is divided by 1000.
    val sportsCards = SportsHome.choose(sports.all, sportsFollows, nowMillis() / 1000, app.motorsport, app.fightCards)
    // A game is a hero candidate only if `sports` has a channel for it.
    val heroGame = SportsHome.hero(sportsCards, nowMillis() / 1000) { sports.channel(it) != null }?.game
    var heroMenu by remember { mutableStateOf<IntOffset?>(null) }
    // Rows with something in them, keyed by row id.
    val keptRows = layout.shown.mapNotNull { row ->
        when (row.id) {
            "continue" -> continuing.takeIf { it.isNotEmpty() }?.let { cards ->
                row.id to @Composable {
                    ContinueRow(app, cards, newOnes, cwLine, marks, onMenu = { menu = it }, onFocus = { focused = it })
                }
            }
            "newEpisodes" -> nextEpisodes.takeIf { it.isNotEmpty() }?.let { cards ->
                row.id to @Composable {
                    HomeNewEpisodesRow(app, cards, marks) { focused = it }
                }
            }
            "reminders" -> reminders.takeIf { it.isNotEmpty() }?.let { list ->
                row.id to @Composable {
                    RemindersRow(app, list, byId, whose) { focused = it }
                }
            }
            "channels", "recent" -> {
                val inRecent = row.id == "recent"
                (if (inRecent) recentChannels else yourChannels).takeIf { it.isNotEmpty() }?.let { channels ->
                    row.id to @Composable {
                        ChannelsRow(
                            app,
                            row,
                            channels,
                            inRecent,
                            starterSources,
                            firstOwn,
                            onFocus = { focused = it },
                            onMenu = { channelMenu = it },
                        )
                    }
                }
            }
            "sports" -> sportsCards.takeIf { it.isNotEmpty() }?.let { cards ->
                row.id to @Composable {
                    SportsRow(app, cards, sports, heroGame, whose) { focused = it }
                }
            }
            "myList" -> myList.takeIf { it.isNotEmpty() }?.let {
                row.id to @Composable {
                    MyListRow(app, myList, marks, whose) { focused = it }
                }
            }
            "popular" -> popular.takeIf { it.isNotEmpty() }?.let {
                row.id to @Composable {
                    PopularRow(app, popular, whose) { focused = it }
                }
            }
            "top10" -> top10.takeIf { it.size >= 5 }?.let { items ->
                row.id to @Composable {
                    Top10Row(app, items) { focused = it }
                }
            }
            "becauseYouWatched" -> because?.takeIf { it.second.size >= 3 }?.let { (watched, items) ->
                row.id to @Composable {
                    BecauseRow(app, watched, items) { focused = it }
                }
            }
            "newestMovies" -> newMovies?.let { c ->
                row.id to @Composable {
                    NewestRow(app, c, vodLoaded[c.id].orEmpty(), whose) { focused = it }
                }
            }
            "newestShows" -> newShows?.let { c ->
                row.id to @Composable {
                    NewestRow(app, c, vodLoaded[c.id].orEmpty(), whose) { focused = it }
                }
            }
            else -> null
        }
    }
    // The starter rows go in front of the channel row, or of the recent row when channels are off.
    val rows = buildList<Pair<String, @Composable () -> Unit>> {
        for (row in layout.shown) {
            // For layout [continue, recent] with channels off, the starter rows go between
            // continue and recent; with channels on they go only before channels.
            if (row.id == "channels" || (row.id == "recent" && !layout.isOn("channels"))) {
                if (starterChannels.isNotEmpty()) {
                    add(
                        "starter-on-now" to @Composable {
                            StarterOnNowRow(
                                app,
                                starterChannels,
                                starterSources,
                                onFocus = { focused = it },
                                onMenu = { channelMenu = it },
                            )
                        },
                    )
                }
                if (starters?.pickChannels == true) {
                    add(
                        "starter-pick" to @Composable {
                            // Clearing `starters` after a pick makes the effect above call
                            // `homeStart` again.
                            StarterPickRow(app, homeOwner, pickMenu, onMenu = { pickMenu = it }) { starters = null }
                        },
                    )
                }
            }
            // Starter rows are added even when the channel row itself has no content and is
            // skipped.
            keptRows.firstOrNull { it.first == row.id }?.let { add(it) }
        }
    }
    // Fallback order: explicit focus, then the first starter channel (only while the on-now row is
    // first), then continue, next episode, own channel, and finally the first newest movie. If
    // none applies, the result is null.
    val shown = focused
        ?: starterChannels.firstOrNull()
            ?.takeIf { rows.firstOrNull()?.first == "starter-on-now" }
            ?.let { (g, c) -> HomeFocus.Channel(c, g.catalog) }
        ?: continuing.firstOrNull()?.let { HomeFocus.Title(it.item, cwLine(it)) }
        ?: nextEpisodes.firstOrNull()?.let { HomeFocus.Title(it.place.item, it.caption) }
        ?: yourChannels.firstOrNull()?.let { HomeFocus.Channel(it.channel, it.catalog) }
        ?: newMovies?.let { vodLoaded[it.id]?.firstOrNull()?.let { i -> HomeFocus.Title(i, null) } }
    // Runs after each committed composition; a channel, a reminder or no focus publishes null.
    SideEffect { app.showcase = (shown as? HomeFocus.Title)?.item }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(start = 32.dp, top = 12.dp)) {
            HomeHeader { app.editHome() }
            RunsOutLines(app)
            FamilyHelpAfterVisit(app)
            // With no rows, a message replaces the list.
            if (rows.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(end = 32.dp),
                    Arrangement.Top,
                    Alignment.Start,
                ) {
                    if (!app.account.signedIn) ProfileDiscovery(app)
                    Message(
                        w.home.welcomeHome,
                        if (layout.shown.isEmpty()) w.home.everyRowOff else w.home.homeGathers,
                    ) {
                        HomeEditLink(app)
                    }
                }
            } else {
                // The hero is sized to the title under it.
                val showcaseTitle = shown as? HomeFocus.Title
                // Changes in height animate over 250 ms, so moving between titles does not jump.
                val showcaseHeight = showcaseTitle?.let { heroHeight(it.item) } ?: HOME_SHOWCASE_HEIGHT
                val animatedShowcaseHeight by animateDpAsState(showcaseHeight, animationSpec = tween(250), label = "hero-height")

                if (layout.showcase) Box(Modifier.fillMaxWidth().height(animatedShowcaseHeight).padding(end = 32.dp), Alignment.TopStart) {
                    // The live sports hero takes the slot only while nothing is focused; any focus
                    // brings back the regular showcase.
                    if (heroGame != null && focused == null) {
                        SportsLiveHero(app, sports, heroGame) { heroMenu = it }
                        heroMenu?.let { at ->
                            GameMenu(app, sports, heroGame, at) { heroMenu = null }
                        }
                    } else when (val f = shown) {
                        is HomeFocus.Title -> Showcase(f.item, f.subtitle)
                        is HomeFocus.Channel -> ChannelShowcase(app, f.channel, f.source ?: app.catalog)
                        is HomeFocus.Reminder -> {
                            Column(
                                Modifier.fillMaxWidth(0.62f).padding(top = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Txt(w.home.reminderOn(f.reminder.channelName), Hq.Type.caption, color = Hq.Colors.accent)
                                Txt(f.reminder.title, Hq.Type.largeTitle, maxLines = 2)
                                Txt(
                                    whenItStarts(f.reminder.startMs / 1000) + "  ·  " + dayAndTime(f.reminder.startMs / 1000) + " – " + time(f.reminder.endsAt / 1000),
                                    Hq.Type.callout,
                                )
                            }
                        }
                        null -> {}
                    }
                }

                val list = app.places.list("home")
                // Coming back from the channel picker scrolls to the channel row and focuses its first tile.
                LaunchedEffect(app.homePickReturn, app.homeVisible, rows.map { it.first }) {
                    if (app.homePickReturn && app.homeVisible) {
                        // With rows [starter-on-now, channels, …], `own` is 1 and the list scrolls
                        // there. Without a channel row it scrolls to 0 and clears the flag without
                        // focusing.
                        val own = rows.indexOfFirst { it.first == "channels" }
                        val target = if (own >= 0) own else 0
                        // The list holds only the rows, so the target index is the row's
                        // position.
                        list.scrollToItem(target)
                        if (own < 0) {
                            app.homePickReturn = false
                            return@LaunchedEffect
                        }
                        // The short wait lets the row compose its tiles first; `runCatching`
                        // absorbs a focus request on a requester not yet attached.
                        delay(80)
                        runCatching { firstOwn.requestFocus() }
                        // The flag is cleared on both paths, so each return from the picker is
                        // handled once.
                        app.homePickReturn = false
                    }
                }
                // While editing, any layout change brings the list back to the top.
                LaunchedEffect(layout, app.editingHome) {
                    if (app.editingHome) runCatching { list.scrollToItem(0) }
                }
                // Sports cards appearing above the visible rows would push them down; near the top
                // (index at most 1) the list jumps back up so they show.
                LaunchedEffect(sportsCards.isNotEmpty()) {
                    if (sportsCards.isNotEmpty() && list.firstVisibleItemIndex <= 1) runCatching { list.scrollToItem(0) }
                }
                LaunchedEffect(starterChannels.isNotEmpty()) {
                    // The on-now row lands above the rows shown once the guide arrives; near the
                    // top, the list goes back up so it is in sight.
                    if (starterChannels.isNotEmpty() && list.firstVisibleItemIndex <= 1) runCatching { list.scrollToItem(0) }
                }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = list,
                ) {
                    // Keying items by row id keeps each row's item, and its state, across
                    // reorders.
                    for ((key, row) in rows) {
                        item(key = key) {
                            // Each row is wrapped under a "home."-prefixed zone key.
                            ZoneRestore(app, "home.$key", row)
                        }
                    }
                }
            }
        }

        // Drawn after the column, so these panels sit on top of it in the Box.
        if (app.editingHome) EditHomePanel(app, Modifier.align(Alignment.CenterEnd), starterGroups.isNotEmpty())
        if (app.pickingHomeChannels) HomeChannelPicker(app)
    }
}
