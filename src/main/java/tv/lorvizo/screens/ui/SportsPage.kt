/*
 * Lays out the Sports page as a row of tab pills over the games column, the motorsport tab or the
 * fights tab, chosen by the shared app.sportsTabIndex. The motorsport tab picks a series through
 * app.seriesIndex and can swap itself for a full standings table. The fights tab lists each card's
 * bouts. Both offer a pill that follows or unfollows a league name through the library's sports
 * follows.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.sports.FightBout
import tv.lorvizo.sports.Motorsport
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.TableTab
import tv.lorvizo.words.w

/** The Sports page: one pill per tab ([AppState.sportsTabIndex]), then the games, motorsport or fights. */
@Composable
fun SportsPage(app: AppState) {
    // Clamps a stored index that is out of range, so -1 shows the first tab and anything past
    // Fights shows Fights.
    val tab = SportsTab.entries[app.sportsTabIndex.coerceIn(0, SportsTab.Fights.ordinal)]
    Column(Modifier.fillMaxSize().background(Hq.Colors.surface)) {
        Row(Modifier.padding(start = 10.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (t in listOf(SportsTab.Games, SportsTab.Motorsport, SportsTab.Fights)) {
                val label = when (t) {
                    SportsTab.Motorsport -> w.library.motorsport
                    SportsTab.Fights -> w.library.fights
                    else -> w.library.games
                }
                // The third argument marks the pill of the tab now shown as selected.
                PillButton(label, { app.sportsTabIndex = t.ordinal }, t == tab)
            }
        }
        // Games, and any tab not named here, fall through to the games column.
        when (tab) {
            SportsTab.Motorsport -> MotorsportTab(app)
            SportsTab.Fights -> FightsTab(app)
            else -> SportsColumn(app, Modifier.fillMaxSize())
        }
    }
}

/**
 * The series of [AppState.seriesIndex], counted over the series with something to show: its
 * weekend, the podium of its last round and, behind a button, its standings.
 */
@Composable
private fun MotorsportTab(app: AppState) {
    var table by remember { mutableStateOf(false) }
    // app.seriesIndex counts only over these non-empty series, so its pills and this list share
    // the same numbering.
    val series = app.motorsport.filter { !it.isEmpty }
    // A stale index falls back to the first series. For example, index 3 with two series shows
    // series 0, and with no series the tab shows only a message.
    val season = series.getOrNull(app.seriesIndex) ?: series.firstOrNull() ?: return Message(w.library.noRaceWeekends)
    // While the flag is set, the whole tab is replaced by the standings, one position, name and
    // points row per entry with a matching gap label; closing clears the flag.
    if (table) return SportsTableView(season.name, listOf(TableTab(
        w.library.standings,
        season.standings.map { Triple(it.pos.toString(), it.name, Motorsport.pointsLabel(it.points)) },
        gaps = season.standings.map { Motorsport.gapLabel(it.gap) },
    ))) { table = false }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (series.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Highlighting compares against the season actually shown, so after a fallback the
            // first pill lights.
            series.forEachIndexed { i, s -> PillButton(s.name, { app.seriesIndex = i }, s == season) }
        }
        // Whole seconds since the epoch.
        SeriesBanner(app, season, season.weekend, nowMillis() / 1000)
        season.last?.let {
            Txt(it.name.orEmpty(), Hq.Type.headline)
            PodiumStrip(it.results)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (season.standings.isNotEmpty()) PillButton(w.library.standings, { table = true }, false)
            FollowPill(app, season.name)
        }
    }
}

/** Each fight card's banner and its bouts, main event first; a bout opens its tale of the tape. */
@Composable
private fun FightsTab(app: AppState) {
    // Holds the bout whose tale-of-the-tape menu is open; the menu is drawn inside that bout's own
    // Box and dismissing clears it.
    var tape by remember { mutableStateOf<FightBout?>(null) }
    if (app.fightCards.isEmpty()) return Message(w.library.noFightCards)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (card in app.fightCards) {
            FightBanner(app, card, false)
            FollowPill(app, card.org)
            for (bout in card.fights) Box {
                ListRow(onClick = { tape = bout }) {
                    Txt(w.library.boutTitle(bout.a.name, bout.b.name), Hq.Type.body, Modifier.weight(1f))
                    bout.weight?.let { Txt(it, Hq.Type.caption) }
                }
                if (tape == bout) FighterTapeMenu(app, bout, IntOffset(40, 20)) { tape = null }
            }
        }
    }
}

/** Follows a series or an organisation, so its weekends and cards come to Home's sports row, or stops. */
@Composable
private fun FollowPill(app: AppState, name: String) {
    app.store.items // read so the label follows the store
    val f = SportsFollow.league(name)
    // Matches on the follow's key, so a follow made elsewhere under the same league key also
    // counts as on.
    val on = app.library.sportsFollows().any { it.key == f.key }
    PillButton(if (on) w.library.stopFollowingTeam(name) else w.library.followTeam(name), { app.library.followSports(f, !on) }, false)
}
