package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.controls.ControlsNote
import tv.lorvizo.controls.Watching
import tv.lorvizo.nav.PlaySet
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

class AppState(
    private val live: LiveSession,
    private val store: Store,
    private val controlsExistingProfiles: HashSet<String>,
    private val controlsExistingLocal: Boolean,
    private val controlsNewsEligible: Boolean,
    private val prefs: Prefs,
    private val account: Account,
    private val library: Library,
    private val playSet: PlaySet<Page, Pair<String, String>>,
    private val hint: HintController,
) {
    private val controlsSavedProfiles = HashSet<String>()
    var watchingSession by mutableStateOf(0L)
        private set
    private var watchingSourceFp: String? = null
    var watchingLayer by mutableStateOf<Watching.Showing>(Watching.Showing.None)
        private set
    var watchingActivity by mutableStateOf(0L)
        private set
    var controlsNoteOpen by mutableStateOf(false)
        private set
    var controlsHelpOpen by mutableStateOf(false)
        private set
    private var controlsHelpProfile: String? = null
    internal var saveControlsFocus: (() -> Unit)? = null
    internal var controlsReturnFocus: FocusRequester? = null
    var skipSizesDraft by mutableStateOf<SkipSizesDraft?>(null)
        private set
    private var controlsNoteProfile: String? = null
    var watchingHover by mutableStateOf(false)
    /** Where the watching menu is anchored. */
    var watchingMenuAt by mutableStateOf<IntOffset?>(null)
        private set
    /** The channel the watching menu opened for. */
    var watchingMenuChannel by mutableStateOf<SourceChannel?>(null)
        private set
    var watchingMenuRow by mutableStateOf<LiveRow?>(null)
        private set

    fun zap(delta: Int) {
        if (multi != null) {
            zapScreen(delta)
            return
        }
        if (zapResults(delta)) {
            return
        }
        // An empty group falls back to the "@all" rows; if that is empty too, zapping does
        // nothing.
        val list = liveRows(groupId).ifEmpty { liveRows("@all") }.ifEmpty { return }
        val curId = watching?.channelId ?: live.channel?.id
        // A null fingerprint matches any source of the channel, so the first row with that id is
        // taken.
        val curFp = if (watching != null) watchingSourceFp
        else if (live.channel != null) playingSourceFp else highlightedFp
        // When nothing matches, at is -1, so a delta of +1 lands on index 0.
        val at = if (curId != null) {
            list.indexOfFirst { it.channel.id == curId && (curFp == null || it.fp == curFp) }
        } else {
            list.indexOfFirst { isHighlighted(it) }
        }
        // Wraps around at either end of the list.
        play(list[(at + delta).mod(list.size)])
    }

    fun toggleFavourite(channel: SourceChannel, list: String = "default") {
        toggleFavourite(liveRowOf(channel), list)
    }

    fun toggleFavourite(row: LiveRow, list: String = "default") {
        if (!ordinaryAllowed) {
            return
        }
        // Favourites are keyed per source fingerprint, so one channel can be a favourite on one
        // source and not on another.
        val on = row.channel.id !in library.favourites(list, row.fp)
        library.setFavourite(list, row.channel.id, row.channel.name, on, row.fp)
        // Throws if no list has this key.
        library.lists().first { it.key == list }.name.let {
            say(if (on) w.app.addedTo(it) else w.app.removedFrom(it))
        }
    }

    fun toggleMute() {
        muted = !muted
        live.setMuted(muted)
        // Multi-view applies its own sound routing, so that routing is applied again after the
        // mute flag changes.
        multi?.let { soundTo(it.sound) }
    }

    fun toggleFullScreen() {
        if (!ordinaryAllowed) {
            return
        }
        // Entering full screen needs something playing or being watched. Leaving is always
        // allowed.
        if (!fullScreen && live.channel == null && watching == null) {
            return
        }
        fullScreen = !fullScreen
        if (fullScreen) {
            // Leaving full screen later then lands in the filled view, not the page.
            filled = true
        }
    }

    fun watchLive(channel: SourceChannel) {
        watchLive(liveRowOf(channel))
    }

    fun watchLive(row: LiveRow) {
        if (!ordinaryAllowed) {
            return
        }
        // The stream restarts only if the channel, the source or an idle session requires it.
        // Otherwise the running playback is just enlarged.
        if (live.channel?.id != row.channel.id
            || playingSourceFp != row.fp
            || live.status.value is LiveSession.Status.Idle
        ) {
            play(row)
        }
        filled = true
    }

    fun fill() {
        if (!ordinaryAllowed) {
            return
        }
        if (live.channel != null || watching != null) {
            filled = true
            playSet.full()
        }
    }

    fun doubleClickPicture() {
        if (!filled && !fullScreen && watching == null) {
            fill()
        } else {
            leaveFromPicture()
        }
    }

    /**
     * Returns false when back is not handled here, so the caller can apply its own back action.
     * The order of the branches decides which layer closes first.
     */
    fun back(): Boolean = if (ordinaryAllowed && !blockingDialogOpen()) {
        when {
            controlsHelpOpen -> {
                closeControlsHelp()
                true
            }
            skipSizesDraft != null -> {
                cancelSkipSizes()
                true
            }
            // An open watching dialog handles back itself.
            watchingActive && watchingDialogOpen() -> false
            groupBack() -> true
            hideOverPicture() -> true
            watchingActive && multi == null -> watchingKey(Watching.Key.Back)
            recentAt != null -> {
                recentAt = null
                true
            }
            channelList && (filled || fullScreen) -> {
                channelList = false
                true
            }
            fullScreen -> {
                fullScreen = false
                true
            }
            multi != null -> {
                leaveMultiView()
                true
            }
            watching != null -> {
                stopWatching()
                true
            }
            filled -> {
                filled = false
                // The set may report that back should return to the page, which also stops live
                // playback.
                if (playSet.back() == PlaySet.Back.ToPage) {
                    leaveSet(null)
                    live.stop()
                }
                true
            }
            page == Page.LiveTv && timeTravel -> {
                leaveTimeTravel()
                guideKeys++
                true
            }
            page == Page.LiveTv && column == Column.Channels -> {
                column = Column.Groups
                true
            }
            else -> goBack()
        }
    } else {
        false
    }

    fun openControlsHelp() {
        if (!ordinaryAllowed) {
            return
        }
        // Only one controls overlay can be open at a time.
        if (blockingDialogOpen() || controlsNoteOpen || controlsHelpOpen || skipSizesDraft != null) {
            return
        }
        // The focus target is captured before the overlay takes focus, so it can be restored when
        // the overlay closes.
        controlsReturnFocus = hint.focusedRequester
        saveControlsFocus?.invoke()
        controlsHelpProfile = controlsProfile()
        controlsHelpOpen = true
        cancelInvalidWatchingHold()
    }

    fun closeControlsHelp() {
        controlsHelpOpen = false
        controlsHelpProfile = null
    }

    internal fun controlsCanRestoreFocus(): Boolean =
        !blockingDialogOpen() && !controlsNoteOpen && !controlsHelpOpen && skipSizesDraft == null

    /**
     * Signed-out use is stored under the empty profile.
     */
    private fun controlsProfile(): String = if (account.signedIn) account.profileId else ""

    fun openSkipSizes() {
        if (!ordinaryAllowed) {
            return
        }
        if (blockingDialogOpen() || controlsNoteOpen || controlsHelpOpen || skipSizesDraft != null) {
            return
        }
        controlsReturnFocus = hint.focusedRequester
        saveControlsFocus?.invoke()
        skipSizesDraft = SkipSizesDraft(controlsProfile(), prefs.skipButtonsS, prefs.skipRingS)
        cancelInvalidWatchingHold()
    }

    fun chooseSkipSizes(small: Int? = null, big: Int? = null) {
        val draft = skipSizesDraft ?: return
        // A draft opened under another profile is dropped, so sizes never cross profiles. A null
        // argument keeps the current value.
        if (draft.profile != controlsProfile()) {
            cancelSkipSizes()
            return
        }
        skipSizesDraft = draft.copy(small = small ?: draft.small, big = big ?: draft.big)
    }

    fun saveSkipSizes() {
        val draft = skipSizesDraft ?: return
        // The draft is always closed, but it is only saved for the profile that opened it.
        if (draft.profile == controlsProfile()) {
            prefs.skipButtonsS = draft.small
            prefs.skipRingS = draft.big
        }
        cancelSkipSizes()
    }

    fun cancelSkipSizes() {
        skipSizesDraft = null
    }

    val controlsNoteOwner: String?
        get() = controlsNoteProfile

    fun offerControlsNote() {
        val owner = if (account.signedIn) account.profileId else ""
        // After a profile switch, the note, help and draft of the previous owner are closed.
        if (controlsNoteProfile != owner) {
            controlsNoteOpen = false
            controlsNoteProfile = owner
        }
        if (controlsHelpProfile != owner) {
            closeControlsHelp()
        }
        if (skipSizesDraft?.profile != owner) {
            cancelSkipSizes()
        }
        if (!watchingActive) {
            controlsNoteOpen = false
            return
        }
        // The note's open state is left unchanged while a question or the terms prompt is showing.
        if (asking || askingTerms) {
            return
        }
        // The first time, the seen flag is seeded from whether this owner existed before.
        if (store.get(owner, "setting", "controlsNoteSeen") == null) {
            prefs.controlsNoteSeen = ControlsNote.initial(
                null,
                if (owner == "") controlsExistingLocal
                else owner in controlsExistingProfiles || owner in controlsSavedProfiles
            )
        }
        controlsNoteOpen = ControlsNote.shouldShow(prefs.controlsNoteSeen, controlsNewsEligible)
    }

    fun closeControlsNote(expectedOwner: String? = controlsNoteProfile, help: Boolean = false) {
        val owner = if (account.signedIn) account.profileId else ""
        // A close that targets a different owner is ignored.
        if (owner != controlsNoteProfile || expectedOwner != controlsNoteProfile) {
            return
        }
        prefs.controlsNoteSeen = true
        controlsNoteOpen = false
        hideWatchingLayer()
        if (help) {
            openControlsHelp()
            // Help opened from the note keeps no focus target to return to.
            controlsReturnFocus = null
        }
    }
}
