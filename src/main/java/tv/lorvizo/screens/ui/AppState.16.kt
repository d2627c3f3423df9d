package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.LineupEntry
import tv.lorvizo.screens.data.Library
import tv.lorvizo.sports.SportsNames
import tv.lorvizo.sports.SportsPrefs
import tv.lorvizo.sports.SportsTitles

class AppState(
    private val scope: CoroutineScope,
    private val library: Library,
) {
    val hint = HintController()

    var sportsRevealed by mutableStateOf(emptySet<String>())
    var sportsVisitReveal by mutableStateOf(false)
    var motorsportAsked by mutableStateOf(sportsStore.motorsportAsked)
    var pickingSports by mutableStateOf(false)
    // The Sports page's tab: 1 = motorsport, 2 = fights.
    var sportsTabIndex by mutableStateOf(0)
    var sportsNote by mutableStateOf<String?>(null)

    // Opens the Sports page on the tab that carries the named series: fights
    // when a fight card's org matches, otherwise motorsport, selecting the
    // matching non-empty series when there is one.
    fun openSeries(name: String) {
        val nk = SportsNames.key(name)
        // A fight card match wins, even when a motorsport series shares the same key.
        val isCard = fightCards.any { SportsNames.key(it.org) == nk }
        if (!isCard) {
            sportsTabIndex = 1
            // The index is taken over non-empty series only, so it matches a list that skips empty
            // ones. If series 0 is empty, the second series gets index 0.
            val idx = motorsport.filter { !it.isEmpty }
                .indexOfFirst { SportsNames.key(it.name) == nk }
            // With no match, seriesIndex keeps its previous value.
            if (idx >= 0) seriesIndex = idx
        } else {
            sportsTabIndex = 2
        }
        open(Page.Sports)
    }

    // Browse the sports channels by hand: the lineup's first sporty group,
    // else all channels.
    fun showSportsChannels() {
        groupId = groupEntries().firstOrNull {
            it.kind == LineupEntry.Kind.Group &&
                    SportsTitles.sportyChannel(null, it.title)
        }?.id ?: "@all"
        open(Page.LiveTv)
    }
    var sportsListScrollToEnd by mutableStateOf(false)
    private var sportsPrefsTick by mutableStateOf(0)
    // Reading the tick lets readers refresh whenever the prefs are saved.
    fun sportsPrefs(): SportsPrefs { sportsPrefsTick; return library.sportsPrefs() }
    /**
     * The tick is bumped only after the save, so readers re-read the stored prefs.
     */
    fun saveSportsPrefs(p: SportsPrefs) { library.saveSportsPrefs(p); sportsPrefsTick++ }

    // Whether Sports should be listed in the menu at all. Kids
    // mode never sees it.
    val sportsInMenu: Boolean get() {
        if (kids) return false
        val prefs = sportsPrefs()
        return prefs.railShown(library.sportsFollows().isNotEmpty(), sports().board.isNotEmpty())
    }

    val pages: List<Page> get() = Page.entries.filterNot {
        // Sports stays listed while it is the current page, even when sportsInMenu is false, so
        // the open page does not drop out of the menu. Kids mode always hides it.
        it == Page.Sports && (kids || (!sportsInMenu && page != Page.Sports)) ||
        it == Page.Adult && !limits.hubOn
    }

    // Refreshes the leagues in the background and takes them when the store has new data.
    fun refreshSportsLeagues() { scope.launch {
        if (sportsStore.refreshLeagues()) sportsLeagues = sportsStore.leagues
    } }

    fun refreshMotorsport() { scope.launch {
        if (sportsStore.refreshMotorsport()) motorsport = sportsStore.motorsport
        // This is copied even when the refresh reports no new data.
        motorsportAsked = sportsStore.motorsportAsked
    } }
    fun refreshFights() { scope.launch {
        if (sportsStore.refreshFights()) fightCards = sportsStore.fights
    } }

    var windowMinimized by mutableStateOf(false)

    // Whether sports content is on screen: the Sports page, the sports group
    // in Live TV, or a Home layout with the sports tile on and followed teams.
    val sportsActive: Boolean
        get() = !windowMinimized && !filled && !fullScreen && when (page) {
            Page.Sports -> true
            Page.LiveTv -> groupId == "@sports"
            // Any exception from reading the layout or follows counts as not active.
            Page.Home -> runCatching {
                library.homeLayout(kids).layout.isOn("sports") &&
                        library.sportsFollows().isNotEmpty()
            }.getOrDefault(false)
            else -> false
        }

    private var missedShown by mutableStateOf<MissedView?>(null)

    companion object
}
