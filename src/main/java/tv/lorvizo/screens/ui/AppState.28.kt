package tv.lorvizo.screens.ui

import kotlinx.coroutines.flow.StateFlow
import tv.lorvizo.controls.Watching
import tv.lorvizo.nav.PlaySet
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.ratings.PopularList
import tv.lorvizo.ratings.Popularity
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodSeason

class AppState(
    private val live: LiveSession,
    private val vod: VodSession,
    private val prefs: Prefs,
    private val library: Library,
    private val ratings: TitleRatings,
    private val playSet: PlaySet<Page, Pair<String, String>>,
    popularCandidatesLazy: Lazy<StateFlow<Map<VodKind, List<VodItem>>>>,
) {
    /** A channel becomes previous when watching really changes to another one. */
    private var previousSourceFp: String? = null

    /** Source the watched title came from. */
    private var watchingSourceFp: String? = null

    /**
     * Runs [change]; when it leaves a live channel playing instead of a title,
     * the earlier picture size is kept and the title's channel becomes the
     * previous channel if it differs from the one now playing.
     */
    internal fun preserveWatchingPicture(change: () -> Unit) {
        // The picture size and old title are read before change() runs, because the change may
        // replace the title and reset the size.
        val wasFilled = filled
        val wasFull = fullScreen
        val oldTitle = watching
        val oldSource = watchingSourceFp
        // The old channel is looked up in its own source's catalog before the change, and only
        // when that catalog is ready; otherwise there is no previous channel.
        val oldChannel =
            oldTitle?.channelId?.let { oldId ->
                oldSource?.let { oldFp ->
                    (catalogOf(oldFp)?.state?.value as? Catalog.State.Ready)?.channels
                        ?.firstOrNull { it.id == oldId }
                }
            }
        change()
        if (watching == null && live.channel != null) {
            // Full screen implies a filled picture, so a full-screen title comes back filled as
            // well.
            filled = wasFilled || wasFull
            fullScreen = wasFull
            // A channel counts as different if its id differs or if the same id now plays from
            // another source.
            if (oldChannel != null &&
                (oldChannel.id != live.channel?.id || oldSource != playingSourceFp)
            ) {
                previousChannel = oldChannel
                previousSourceFp = oldSource
            }
        }
    }

    /**
     * Whether the end of a watch may still act: the same title and session
     * are playing, the options layer is not showing and no dialog is open.
     */
    internal fun endedWatchingAllowed(
        title: VodSession.Title,
        session: Long,
    ): Boolean =
        watching === title &&
            watchingSession == session &&
            watchingLayer != Watching.Showing.Options &&
            !watchingDialogOpen()

    /**
     * Whether playback may move on to the next part by itself: the same title
     * and session, not hidden, not paused, and no options layer or dialog open.
     */
    internal fun automaticNextAllowed(
        title: VodSession.Title,
        session: Long,
        hidden: Boolean,
    ): Boolean =
        watching === title &&
            watchingSession == session &&
            !hidden &&
            !vod.paused.value &&
            watchingLayer != Watching.Showing.Options &&
            !watchingDialogOpen()

    /**
     * Go to live for what is being watched: a title from a channel switches to
     * that channel's playlist and plays the channel there; anything else jumps
     * the live session to its live edge. The watching layer is hidden after.
     */
    internal fun goWatchingLive() {
        if (watching?.channelId != null) {
            val context = watchingChannel() ?: return
            // The playlist is matched to the channel's catalog by identity, not equality; with no
            // match nothing changes and the layer stays.
            val entry = playlists.firstOrNull { catalogs[it.id] === context.catalog } ?: return
            preserveWatchingPicture {
                choosePlaylist(entry)
                // The channel plays only if the chosen playlist really ended up on the title's
                // source.
                if (catalog.sourceFp == context.fp) play(context.channel)
            }
        } else {
            live.goLive()
        }
        hideWatchingLayer()
    }

    /**
     * Leave watching for the place it was opened from: a title page just stops
     * watching, a guide programme reopens the guide on its channel and time,
     * and live TV returns from the filled picture.
     */
    private fun leaveWatching(to: Watching.LeaveTo) {
        // Title and source are read before anything is hidden or stopped.
        val title = watching
        val fp = watchingSourceFp
        hideWatchingLayer()
        when (to) {
            Watching.LeaveTo.TitlePage -> stopWatching()
            Watching.LeaveTo.GuideProgramme -> {
                stopWatching()
                page = Page.LiveTv
                column = Column.Channels
                // A row from the same source is preferred when the source is known. Otherwise the
                // id is highlighted and the group switches to the one holding that channel.
                title?.channelId?.let { id ->
                    liveRows(groupId)
                        .firstOrNull { it.channel.id == id && (fp == null || it.fp == fp) }
                        ?.let(::highlight)
                        ?: run {
                            setHighlighted(id)
                            allChannels().firstOrNull { it.id == id }?.let { groupId = it.groupId }
                        }
                }
                // The jump goes through travelTo, so an old start is clamped to the guide reach.
                title?.startsAt?.let(::travelTo)
            }
            Watching.LeaveTo.LiveTv ->
                if (playSet.menu != null) {
                    leaveFilledToSet()
                } else {
                    fullScreen = false
                    filled = false
                    page = Page.LiveTv
                    column = Column.Channels
                }
        }
    }

    /**
     * Empty the filled picture of a set; when the set steps back to its page,
     * the set is left and live playback stops.
     */
    private fun leaveFilledToSet() {
        fullScreen = false
        filled = false
        // Live stops only when the set steps all the way back to its page.
        if (playSet.back() == PlaySet.Back.ToPage) {
            leaveSet(null)
            live.stop()
        }
    }

    /**
     * Back over a plain watching picture leaves it the way the watching facts
     * describe; otherwise the ordinary Back rules apply.
     */
    fun leaveFromPicture(): Boolean {
        if (!ordinaryAllowed) return false
        val plain =
            watchingActive &&
                multi == null &&
                !watchingDialogOpen() &&
                watchingPrompt == null &&
                watchingLayer in
                setOf(Watching.Showing.Controls, Watching.Showing.Bare, Watching.Showing.Announce)
        return if (plain) {
            // Counted before the leave action is applied.
            watchingActivity++
            applyWatching(Watching.Action.Leave(watchingFacts().leaveTo))
        } else {
            back()
        }
    }

    /**
     * Back while the watching layer shows something over the picture goes to
     * that layer instead of navigating underneath it.
     */
    private fun hideOverPicture(): Boolean {
        if (!watchingActive || multi != null) return false
        // A bare picture without a prompt has nothing over it, so Back falls through.
        if (watchingLayer == Watching.Showing.Bare && watchingPrompt == null) return false
        return watchingKey(Watching.Key.Back)
    }

    /** The furthest back the guide may go, in seconds: the kept days or the longest archive. */
    fun guideReach(): Long {
        // For example, 7 days gives 604800 s and a 72-hour archive gives 259200 s, so the larger
        // 604800 wins. Only the current group's rows count.
        val byPreference = prefs.guideKeepDays * 86_400L
        // Never clip archive that is really playable just because the
        // preference number is smaller.
        val byArchive = liveRows(groupId).maxOfOrNull { it.channel.archiveHours * 3_600L } ?: 0L
        return maxOf(byPreference, byArchive)
    }

    /** Step the guide's time cursor a half-hour column at a time. */
    fun travel(steps: Int) {
        val now = nowMillis() / 1_000
        // With no cursor the guide is at the live edge, so stepping starts from the half-hour that
        // holds now. Steps of -2 from 20:15 land on 19:00.
        val at = guideFrom ?: halfHourFloor(now)
        travelTo(at + steps * 1_800L)
    }

    /**
     * Browse the guide from the given moment, clamped to what exists — back to
     * the archive reach, forward to 70 hours ahead.
     */
    fun travelTo(at: Long) {
        val now = nowMillis() / 1_000
        timeTravel = true
        // Both bounds are floored too, so the cursor always lands on a half-hour boundary. 252000
        // seconds is 70 hours.
        guideFrom =
            halfHourFloor(at).coerceIn(
                halfHourFloor(now - guideReach()),
                halfHourFloor(now + 252_000),
            )
    }

    /** Leave time travel, back to the live edge at the clock. */
    fun leaveTimeTravel() {
        timeTravel = false
        guideFrom = null
    }

    /** The guide cell Play would act on: the highlighted channel's programme at the cursor. */
    fun guideFocusRow(): Pair<LiveRow, SourceProgramme>? {
        // With none highlighted the first row is used. With no rows there is no focus.
        val row = liveRows(groupId).let { rows -> rows.firstOrNull { isHighlighted(it) } ?: rows.firstOrNull() } ?: return null
        // A live cursor is not floored, so the programme airing this very second is chosen.
        val at = guideFrom ?: nowMillis() / 1_000
        // The range is half-open, so a programme ending exactly at the cursor is skipped for the
        // next one.
        val programme = row.catalog.guide.value[row.channel.id]?.firstOrNull { at in it.start until it.stop } ?: return null
        return row to programme
    }

    fun guideFocus(): Pair<SourceChannel, SourceProgramme>? = guideFocusRow()?.let { (row, p) -> row.channel to p }

    /**
     * Act on a guide programme: none or the current one tunes to live, a past
     * one with archive plays from its start, anything else opens the programme.
     */
    fun choose(
        channel: SourceChannel,
        p: SourceProgramme?,
        now: Long = nowMillis() / 1_000,
    ) = choose(liveRowOf(channel), p, now)

    fun choose(
        row: LiveRow,
        p: SourceProgramme?,
        now: Long = nowMillis() / 1_000,
    ) {
        when {
            // The current programme goes to live even when it could replay, because this case is
            // tested first.
            p == null || (now in p.start until p.stop) -> watchLive(row)
            // Only ended programmes replay. A future or unarchived programme opens its page
            // instead.
            p.stop <= now && replayable(row.channel, p) -> watchFrom(row, p)
            else -> openProgramme(row, p)
        }
    }

    /** A past programme with archive plays from its start unless a position is given. */
    fun watchFrom(
        channel: SourceChannel,
        p: SourceProgramme,
        startMs: Long = 0L,
    ) = watchFrom(liveRowOf(channel), p, startMs)

    fun watchFrom(
        row: LiveRow,
        p: SourceProgramme,
        startMs: Long = 0,
    ) {
        if (!ordinaryAllowed) return
        val source = row.catalog.source ?: return
        val channel = row.channel
        val item =
            VodItem(
                id = "${channel.id}@${p.start}",
                kind = VodKind.Catchup,
                title = p.title,
                url = "",
                logo = channel.logo,
                channelName = channel.name,
                description = p.description,
            )
        val title =
            VodSession.Title(
                item,
                channel = channel.name,
                startsAt = p.start,
                endsAt = p.stop,
                channelId = channel.id,
                archiveHours = channel.archiveHours,
            )
        startWatching(title, startMs, catalog = row.catalog) { source.catchupUrl(channel, p) }
    }

    fun replayable(
        channel: SourceChannel,
        p: SourceProgramme,
    ): Boolean {
        val now = nowMillis() / 1_000
        // With archiveHours 24 and now 100000, a start from 13600 up to 99999 qualifies.
        return channel.archiveHours > 0 &&
            p.start >= now - channel.archiveHours * 3_600L &&
            p.start < now
    }

    /** The popularity list for a kind; anything that is not a series counts as a movie. */
    fun popularOf(kind: VodKind): PopularList = ratings.popular.value[if (kind == VodKind.Series) VodKind.Series else VodKind.Movie] ?: PopularList.EMPTY

    /** Popular titles come first when the title order setting says so. */
    val popularFirst: Boolean get() = prefs.titleOrder == "Popular"

    /**
     * The candidates flow is created only on first read.
     */
    val popularCandidates: StateFlow<Map<VodKind, List<VodItem>>> by popularCandidatesLazy

    /** Popularity order when it is chosen, otherwise the list as given. */
    fun ordered(
        items: List<VodItem>,
        kind: VodKind,
    ): List<VodItem> =
        if (!popularFirst) {
            items
        } else {
            Popularity.sort(items, popularOf(kind), TitleRatings.Companion::orderedSource)
        }

    /** Play a title, from [startMs] when given. */
    fun playTitle(
        item: VodItem,
        startMs: Long? = null,
    ) {
        askTogether(item) { peek ->
            startWatching(VodSession.Title(item), startFrom(item, null, startMs, peek))
        }
    }

    /**
     * Play an episode at a position inside a series, with the named siblings
     * as its queue. With [peek] given, nothing is asked first.
     */
    fun playEpisode(
        series: VodItem,
        season: VodSeason?,
        episode: VodEpisode,
        queue: List<VodEpisode>,
        startMs: Long? = null,
        peek: Boolean? = null,
    ) {
        // The lease is taken before asking, so go() can tell if another owner took playback in the
        // meantime.
        val movesPlayback = mediaLease() ?: return

        fun go(peek: Boolean) {
            // Playback may have moved on to another owner while asking.
            if (mediaLease() !== movesPlayback) return
            startWatching(
                VodSession.Title(series, season, episode, queue),
                startFrom(series, episode, startMs, peek),
            )
        }

        // A given peek skips the question entirely.
        if (peek != null) {
            go(peek)
        } else {
            askTogether(series, ::go)
        }
    }

    /**
     * The position to resume from: the own place when peeking, else the given
     * position, else the shared place, else the start.
     */
    private fun startFrom(
        item: VodItem,
        episode: VodEpisode?,
        startMs: Long?,
        peek: Boolean,
    ): Long {
        // Places marked watched are ignored, so a finished title starts over. The own place is
        // read only when peeking.
        val shared = library.placeOf(item, episode)?.takeIf { !it.watched }?.positionMs
        val own = if (peek) library.placeOf(item, episode, true)?.takeIf { !it.watched }?.positionMs else null
        // With peek true, own 120000 and startMs 5000, this gives 120000. With peek false, no
        // startMs and shared 30000, it gives 30000.
        return own ?: startMs ?: shared ?: 0L
    }
}
