package tv.lorvizo.screens.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.AdultTrail
import tv.lorvizo.lineup.Lineup
import tv.lorvizo.lineup.buildLineup
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.settings.StartPlace
import tv.lorvizo.words.w

class AppState(
    private val scope: CoroutineScope,
    private val log: EventLog,
    private val live: LiveSession,
    private val store: Store,
    private val prefs: Prefs,
    val account: Account,
    private val library: Library,
    private val parental: Parental,
    /** Adult group and category titles that are kept out of the log. */
    private val adultNames: MutableSet<String>,
) {
    fun rememberSearch(q: String) {
        // Queries under two non-blank characters are never stored.
        if (q.trim().length < 2) return
        val kept = AdultTrail.searched(adultOut, prefs.recentSearches, q, adultPicked)
        // Prefs are written only when the list actually changed.
        if (kept != prefs.recentSearches) prefs.recentSearches = kept
    }

    /** Set once an adult title has been picked; passed on when a search is remembered. */
    private var adultPicked = false

    /** Group the start place falls back to when it is cleared of adult content. */
    private var plainGroup: String? = null

    fun pickedAdult() {
        adultPicked = true
        // The current query is remembered again so that the new flag is passed on with it.
        if (page == Page.Search) rememberSearch(query)
    }

    /**
     * Adds the given titles to the log's block list. Titles shorter than three characters
     * and those contained in the placeholder text "an adult title" are skipped.
     */
    private fun hideInLog(vararg names: String?) {
        // Titles found inside the placeholder text, such as "adult", are never blocked.
        names.filterNotNull().filter { it.length >= 3 && !"an adult title".contains(it, ignoreCase = true) }
            .forEach(adultNames::add)
    }

    internal fun hideAdultGroupsInLog(c: Catalog) {
        // Nothing is hidden until the catalog is ready.
        val r = c.state.value as? Catalog.State.Ready ?: return
        val adult = adultOf(c) ?: return
        r.groups.filter { it.id in adult.groups }.forEach { hideInLog(it.title) }
        c.vodCategories.value.filter { AdultContent.category(it, library.notAdult(c.sourceFp)) }.forEach { hideInLog(it.title) }
    }

    /**
     * Clears the adult trail while adult viewing is kept out of history:
     *  - adult searches;
     *  - the library's adult history;
     *  - the last place, if it was an adult channel;
     *  - the start place, reduced by [AdultTrail.place].
     *
     * Returns how many entries were cleared.
     */
    fun clearAdultTrail(why: String): Int {
        if (!adultOut) return 0
        var n = 0
        val searches = prefs.recentSearches
        val kept = AdultTrail.searches(true, searches)
        if (kept.size != searches.size) { prefs.recentSearches = kept; n += searches.size - kept.size }
        n += library.clearAdultTrail()
        prefs.lastPlace?.let { last ->
            val adult = if (adultChannel(last.source, last.channel)) last else null
            if (adult != null) { prefs.lastPlace = null; n++ }
        }
        prefs.startPlace?.let { p ->
            // Live start places name a group of their source; the others a VOD category of the active source.
            val adultScope = (p.group ?: "").let { g ->
                if (p.screen == StartPlace.Screen.Live) {
                    // A start place whose source has no catalog is judged against the active
                    // catalog.
                    val catalog = catalogOf(p.source ?: "") ?: this.catalog
                    adultOf(catalog)?.groups?.contains(g) == true
                } else p.source == catalog.sourceFp && adultCategory(g)
            }
            val adjusted = AdultTrail.place(
                true, p,
                adultScope,
                p.item?.let { adultTitle(p.source.orEmpty(), it) } ?: false,
                plainGroup,
                prefs.lastPlace != null,
            )
            if (adjusted != p) { prefs.startPlace = adjusted; n++ }
        }
        // The log is written only when something was cleared.
        if (n > 0) log.add("adult viewing: $n cleared from history ($why)")
        return n
    }

    /** Moment the screen was left; 0 while on screen. */
    @Volatile private var awayAt = 0L

    fun wentAway(at: Long = nowMillis()) { awayAt = at }

    /**
     * Back on a screen after being somewhere else.
     *
     * After at least the ask-who interval away (never less than a minute), and while adult
     * viewing is kept out of history, anything adult left open is closed and a landing is
     * recorded.
     */
    fun cameBack() {
        // Reading resets the away moment, so a second cameBack() without wentAway() in between
        // does nothing.
        val since = awayAt.also { awayAt = 0 }
        // The interval is in minutes and never below one; with askWhoAfterMin at 5, at least
        // 300_000 ms must have passed.
        if (since != 0L && nowMillis() - since >= maxOf(prefs.askWhoAfterMin, 1) * 60_000L) {
            // No new landing while asking or while one is already pending, so landings never
            // stack.
            if (!adultOut || asking || landingFor != null) return
            val route = routeOf(page)
            val landingAdult =
                watchingAdult() ||
                (route as? VodRoute.Details)?.let { adultTitle(catalog.sourceFp, it.item) } == true ||
                (route as? VodRoute.Category)?.let { adultCategory(it.id) } == true ||
                page == Page.LiveTv && adultGroup(groupId)
            if (landingAdult) {
                log.add("adult viewing: back after time away, nothing adult left open")
                if (watching != null) stopWatching()
                // The live channel is judged against the source it plays from, or the active
                // catalog's source when that is unknown.
                if (live.channel?.let { adultChannel(playingSourceFp ?: catalog.sourceFp, it.id) } == true) live.stop()
                landingFor = "back after time away"
                landings++
            }
        }
    }

    fun setAdultOutOfHistory(on: Boolean) {
        prefs.adultOutOfHistory = on
        // Turning the setting off leaves the existing history as it is.
        if (on) clearAdultTrail("turned on")
        // The change is synced right away when signed in.
        if (account.signedIn) scope.launch { account.sync() }
    }

    /** Last lineup built, with the inputs it was built from. */
    private var lineupMemo: Pair<List<Any?>, Lineup>? = null

    fun lineup(selected: String = groupId): Lineup {
        val r = ready ?: return Lineup()
        val sports = !kids && (selected == "@sports" || (!sports().board.isEmpty() && !sportsInMenu))
        // Every input the lineup depends on; a change in any of them rebuilds it.
        val key = listOf(
            r, store.items, selected, unlocked, parental.state.hasPin, kids,
            catalog.sourceFp, account.profileId, copiesChanged, sports, w.tag,
        )
            // Reuses the last lineup only when every key entry equals the stored one by equals(),
            // so a change in any input rebuilds it.
            lineupMemo?.let { (k, v) -> if (k.size == key.size && k.indices.all { k[it] == key[it] }) return v }
        val v = buildLineup(
            lineupInputs(r), selected, unlocked, parental.state.hasPin,
            kids, limits, sports,
        )
        lineupMemo = key to v
        return v
    }

}
