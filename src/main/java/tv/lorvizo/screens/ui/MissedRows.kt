package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.CopyChannel
import tv.lorvizo.lineup.Copies
import tv.lorvizo.lineup.Lineup
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.SportsChannel
import tv.lorvizo.sports.SportsFeeds
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.SportsGames
import tv.lorvizo.sports.SportsMissed
import tv.lorvizo.sports.SportsProgramme
import tv.lorvizo.sports.SportsTitles
import tv.lorvizo.words.w

/** Sporty channels that keep an archive, at most 60 of them. */
fun missedChannels(app: AppState, r: Catalog.State.Ready, lineup: Lineup): List<SourceChannel> {
    val groups = r.groups.associate { it.id to it.title }
    // The first 60 matches in the lineup's own order are kept.
    return lineup.byId.values.filter { it.archiveHours > 0 && SportsTitles.sportyChannel(it.name, groups[it.groupId]) }.take(60)
}

fun missedView(
    app: AppState,
    r: Catalog.State.Ready,
    lineup: Lineup,
    follows: List<SportsFollow>,
    lens: SportsLens,
): MissedView {
    // Guide times are compared in seconds, so milliseconds are divided down here. The window
    // arithmetic below relies on this.
    val now = nowMillis() / 1000
    val fp = app.catalog.sourceFp
    // Every channel of the lineup that keeps an archive.
    val watchable = lineup.byId.values.filter { it.archiveHours > 0 }
    if (watchable.isEmpty()) return MissedView.EMPTY

    val groups = r.groups.associate { it.id to it.title }
    val original = r.channels.associate { it.id to it.name }
    // Position of each channel in the catalog's own order.
    val rank = r.channels.withIndex().associate { it.value.id to it.index }
    val guide = app.catalog.guide.value
    val programmes = ArrayList<SportsProgramme>()
    for (c in watchable) {
        val sporty = SportsTitles.sportyChannel(c.name, groups[c.groupId])
        // A channel missing from the catalog falls back to its lineup name and rank 0.
        val ch = SportsChannel(c.id, original[c.id] ?: c.name, rank[c.id] ?: 0)
        // Only programmes that ended within the channel's archive window (capped at a week).
        val back = now - minOf(c.archiveHours, 168) * 3600L
        // A programme must have ended already and must have started inside the window. One that
        // began before `back` is dropped even if it ended inside.
        guide[c.id].orEmpty().filter { it.stop <= now && it.start >= back }.forEach { p ->
            if (SportsTitles.mightBe(p.title, p.category, sporty))
                programmes += SportsProgramme(ch, groups[c.groupId], p.title, p.category, p.start, p.stop)
        }
    }
    val copyIndex = Copies.index(
        watchable.map { CopyChannel(it.id, original[it.id] ?: it.name, groups[it.groupId], it.epgId) },
        app.copyLinks(fp),
    )
    // The user's chosen copy per event.
    val overrides = app.copyPicks(fp)
    val pipeline = SportsGames.folded(
        SportsGames.of(programmes, now),
        { channel: SportsChannel -> copyIndex.key(channel.id) },
        { overrides[it] },
    )
    val feeds = lens.store.feed
    val enriched = SportsFeeds.enrich(pipeline, feeds, lens.store.leagues)
    val scrubbed = SportsMissed.scrub(enriched, lens.prefs, now, lens.store.tape)
    val watchableById = watchable.associateBy { it.id }
    // Archive depth in hours per channel.
    val depth = watchable.associate { it.id to it.archiveHours }
    // A channel with no known depth counts as 0 hours.
    val missedGames = SportsMissed.of(scrubbed, now) { id -> depth[id] ?: 0 }
    return MissedView(SportsMissed.ordered(missedGames, follows), watchableById)
}

@Composable
fun MissedRows(app: AppState) {
    val missed = app.missed()
    if (missed.cards.isEmpty()) return
    Txt(w.library.gamesYouMissed.uppercase(), Hq.Type.caption, Modifier.padding(start = 20.dp, top = 18.dp, bottom = 2.dp), Hq.Colors.textTertiary)
    missed.cards.forEach { missedGame ->
        val c = missed.channel(missedGame)
        // Keyed on the channel, app and game so the click handler is rebuilt when any of them
        // changes.
        val play = remember<() -> Unit>(c, app, missedGame) {
            { c?.let {
                app.play(it, missedGame.airing.start)
                // Fill is applied only off Live TV. On Live TV, play alone is enough.
                if (app.page != Page.LiveTv) app.fill()
            } }
        }
        ListRow(false, false, play) {
            ChannelArtwork(c, missedGame.airing.channel.name, 44.dp)
            missedRow(missedGame, app, c)
        }
    }
}

/**
 * Starts [channel] from a sports card. On Live TV it plays directly (or fills the
 * screen when [fill] is set); elsewhere it plays inside the set of live game channels.
 */
fun AppState.playGame(sports: SportsView, channel: SourceChannel, fill: Boolean = false) {
    if (page == Page.LiveTv) if (fill) watchLive(channel) else play(channel)
    else playInSet(page, sports.liveChannels(nowMillis() / 1000) + channel, channel, fill)
}
