package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import tv.lorvizo.nav.NavStack
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.player.PictureMode
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

class AppState {
    var page: Page by mutableStateOf(Page.Home)

    // The Movies page's route, held separately from [titleRoutes].
    var movieRoute: VodRoute? by mutableStateOf(null)

    // The Series page's own route, the mirror of [movieRoute].
    var seriesRoute: VodRoute? by mutableStateOf(null)

    /** The back/forward step list. */
    val nav = NavStack<Step, Unit>()

    /** Remembered places, forgotten selectively by [startFrom]. */
    val places = Places()

    /** The route ([VodRoute]) shown on each page other than Movies and Series. */
    private val titleRoutes = mutableStateMapOf<Page, VodRoute>()

    /** The route currently shown on page [p]. */
    fun routeOf(p: Page): VodRoute? = when (p) {
        Page.Movies -> movieRoute
        Page.Series -> seriesRoute
        else -> titleRoutes[p]
    }

    private fun show(step: Step) {
        when (step.page) {
            Page.Movies -> movieRoute = step.route
            Page.Series -> seriesRoute = step.route
            else -> {
                val route = step.route
                // A null route removes the entry, so [routeOf] then gives null for that page.
                if (route == null) {
                    titleRoutes.remove(step.page)
                } else {
                    titleRoutes[step.page] = route
                }
            }
        }
        // The page switches after its route is stored, so the new page never reads the previous
        // route.
        page = step.page
    }

    /** Makes sure the top of [nav] is the step currently on screen. */
    private fun navNow(): Step {
        // Rebuilds the history from the screen whenever the two differ, e.g. after [movieRoute] or
        // [seriesRoute] is assigned directly, so that [go] and [goBack] move from what is really
        // shown.
        val here = Step(page, routeOf(page))
        if (nav.top != here) nav.reset(here)
        return here
    }

    fun go(step: Step) {
        // Navigation is ignored entirely while ordinary moves are not allowed; [goBack] has no
        // such check.
        if (!ordinaryAllowed) return
        navNow()
        nav.go(step)
        // Shows whatever [nav] ended up with on top, falling back to [step] only if the stack is
        // empty.
        show(nav.top ?: step)
    }

    /** Starts a fresh history at [target], dropping the search playlist when leaving Search. */
    fun startFrom(target: Page, route: VodRoute? = routeOf(target)) {
        if (!ordinaryAllowed) return
        // The search playlist survives only a restart on Search itself.
        if (target != Page.Search) searchPlaylist = null
        nav.reset(Step(target, route))
        show(Step(target, route))
        // Keeps only the remembered place of the new starting step, so a fresh history never
        // returns to stale positions.
        places.forget { key -> key != stepKey(nav.top) }
    }

    fun goBack(): Boolean {
        navNow()
        // With nothing to go back to, the page and routes stay as they are and false is returned.
        val (step, _) = nav.back() ?: return false
        show(step)
        return true
    }

    /** A key naming what [step] shows. */
    fun stepKey(step: Step?): String = when (val r = step?.route) {
        is VodRoute.Category -> "grid:${step.page}:${r.id}"
        is VodRoute.Details -> "details:${r.item.kind}:${r.item.id}"
        // Row views are keyed by page alone; a null step gives the page part as "null".
        null -> "rows:${step?.page}"
    }

    var groupId by mutableStateOf(ALL_GROUPS)

    private var _highlighted by mutableStateOf<String?>(null)

    /** The highlighted channel id; setting it directly clears [highlightedFp]. */
    var highlighted: String?
        get() = _highlighted
        set(channelId) { _highlighted = channelId; highlightedFp = null }
    /**
     * Only [highlight] and the [highlighted] setter change it; null matches every row of the
     * channel.
     */
    var highlightedFp by mutableStateOf<String?>(null)
        private set

    /**
     * Unlike the [highlighted] setter, this pins the exact row through its fingerprint; a null row
     * clears both.
     */
    fun highlight(row: LiveRow?) { _highlighted = row?.channel?.id; highlightedFp = row?.fp }

    /** Whether [row] is the highlighted one — the channel and, when known, the row's fingerprint. */
    fun isHighlighted(row: LiveRow): Boolean =
        _highlighted == row.channel.id && (highlightedFp == null || highlightedFp == row.fp)
    var column by mutableStateOf(Column.World)

    private var _hovered by mutableStateOf<String?>(null)

    /** The hovered channel id; setting it directly clears [hoveredFp]. */
    var hovered: String?
        get() = _hovered
        set(channelId) { _hovered = channelId; hoveredFp = null }

    /** The hovered row's fingerprint, or null when any row of the channel matches. */
    var hoveredFp by mutableStateOf<String?>(null)
        private set

    /**
     * Same rule as [highlight], for the hovered row.
     */
    fun hover(row: LiveRow?) { _hovered = row?.channel?.id; hoveredFp = row?.fp }

    fun isHovered(row: LiveRow): Boolean =
        _hovered == row.channel.id && (hoveredFp == null || hoveredFp == row.fp)

    var filled by mutableStateOf(false)
    var fullScreen by mutableStateOf(false)

    var onTop by mutableStateOf(false)

    var muted by mutableStateOf(false)
        private set
    var watching by mutableStateOf<VodSession.Title?>(null)
        private set

    var pictureMode by mutableStateOf(PictureMode.Native)

    /** Sleep timer deadline in epoch ms (0 = not running). */
    var sleepAt by mutableStateOf(0L)

    private var _programme by mutableStateOf<Pair<SourceChannel, SourceProgramme>?>(null)

    var programme: Pair<SourceChannel, SourceProgramme>?
        get() = _programme
        set(value) { _programme = value; programmeRow = null }  // a bare caller pins the channel, not the panel row

    /** The row a programme was opened from via [openProgramme]; null when set through [programme]. */
    var programmeRow by mutableStateOf<LiveRow?>(null)
        private set

    /** Sets the programme and the row it was opened from together. */
    fun openProgramme(row: LiveRow, p: SourceProgramme) { _programme = row.channel to p; programmeRow = row }

    /** Mirrors [asking]; setting it asks or finishes Who's Watching. */
    var whosWatching: Boolean
        get() = asking
        set(v) { if (v) askWhoIsWatching() else doneWhoIsWatching() }

    /** True while "Who's watching?" is being asked. */
    private var asking by mutableStateOf(false)

    var inviting by mutableStateOf(false)

    var profilePreviewOpen by mutableStateOf(false)

    /** The FocusRequester to restore focus to when the profile preview closes. Set by [previewProfiles]. */
    var profilePreviewReturnFocus: FocusRequester? = null

    /** Open the preview remembering [caller], so closing it can put the focus back there. */
    fun previewProfiles(caller: FocusRequester) { profilePreviewReturnFocus = caller; profilePreviewOpen = true }

    var signingIn by mutableStateOf(false)

    var reminderDue by mutableStateOf<Library.Reminder?>(null)

    var note by mutableStateOf<String?>(null)
        internal set

    var guideFrom by mutableStateOf<Long?>(null)
        private set

    var timeTravel by mutableStateOf(false)
        private set

}
