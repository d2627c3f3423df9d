package tv.lorvizo.screens.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.Job
import tv.lorvizo.account.IntroTimes
import tv.lorvizo.controls.Watching
import tv.lorvizo.nav.PlaySet
import tv.lorvizo.player.SkipIntro
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

class AppState(
    val app: App,
) {
    // ── The live-TV screen ───────────────────────────────────────────────────
    /** @fun numberJob @type Job @def null @visible false @intent the pending channel-number entry */
    private var numberJob: Job? = null

    val live = LiveSession(app, scope)
    /** @fun goToNumber @type fun @visible false @intent jump to the channel whose number was typed */
    fun goToNumber() {
        // Stops the pending entry from committing a second time after this one.
        numberJob?.cancel()
        val n = typedNumber.toIntOrNull()
        // The layer is hidden before the null check, so it also closes when the typed text is
        // empty, not a number or too large for an Int.
        hideWatchingLayer()
        if (n == null) return
        val rows = liveRows(groupId)
        // A row's own number wins; only when the list numbers nothing do we count the rows;
        // failing both, look through every channel.
        val found =
            rows.firstOrNull { numberOf(it.channel, it.catalog) == n }
                ?: rows.getOrNull(n - 1)?.takeIf { rows.all { row -> numberOf(row.channel, row.catalog) == 0 } }
                ?: allChannels().firstOrNull { c -> numberOf(c) == n }
                    ?.let { c ->
                        // A channel from another group: open its group first, or all channels.
                        val home = c.groupId.takeIf { id -> groupEntries().any { it.id == id } } ?: "@all"
                        // The group is switched before liveRowOf, so the row is built for the
                        // group the channel is shown in.
                        groupId = home
                        liveRowOf(c)
                    }
                ?: run {
                    say(w.app.noChannelNumber(n))
                    return
                }
        // Keep the filled view when a channel was already playing filled or full screen.
        val fill = (filled || fullScreen) && live.channel != null
        play(found)
        if (fill) filled = true
    }

    // ── Channel browsing: step through the guide without leaving the screen ──

    val vod = VodSession(scope)

    val account = Account(app, scope)

    private val playSet = PlaySet<Page, Pair<String, String>>()

    private var resultsList: List<Pair<PlaylistEntry, SourceChannel>> = emptyList()

    private var watchingSourceFp: String? = null

    private val held: MutableMap<Key, Int> = mutableMapOf()
    /** @fun browsingRowState @type MutableState @def null @visible false @intent the row browsing focuses (null = on the playing one) */
    private val browsingRowState = mutableStateOf<LiveRow?>(null)
    var browsingRow: LiveRow?
        get() = browsingRowState.value
        private set(v) {
            browsingRowState.value = v
        }

    /** The channel the browse cursor is on. */
    val browsing: SourceChannel? get() = browsingRow?.channel

    /** True while the playing channel is the current entry of the open results set. */
    private fun setInUse(): Boolean =
        playSet.menu != null && playSet.current == (current?.id to live.channel?.id)

    private fun browseListRows(): List<LiveRow> =
        if (setInUse()) {
            // Entries whose catalog is not in catalogs are dropped from the browse list.
            resultsList.mapNotNull { (e, c) -> catalogs[e.id]?.let { liveRowOf(c, it) } }
        } else {
            // An empty group falls back to all channels.
            liveRows(groupId).ifEmpty { liveRows("@all") }
        }

    /** Playing a browsed row zaps within the open results set when the row is in it; otherwise
     *  the row is played directly. */
    private fun playBrowsed(row: LiveRow) {
        if (setInUse()) {
            // A row matches only by channel id and catalog source together, since one channel id
            // can appear in several catalogs.
            val i = resultsList.indexOfFirst { (e, c) -> c.id == row.channel.id && catalogs[e.id]?.sourceFp == row.fp }
            // The step is relative to the current set position. If zapResults refuses it, the row
            // is played directly instead.
            if (i >= 0 && zapResults(i - playSet.index)) return
        }
        play(row)
    }

    /**
     * Move the cursor over the visible channel rows. The first press from watching starts the
     * cursor one step from the playing row in that direction.
     */
    fun browse(delta: Int) {
        val rows = browseListRows()
        if (rows.isEmpty()) return
        val from = browsingRow ?: playingRow()
        // This is -1 when there is no start row or it is no longer listed, so a step of +1 lands
        // on the first row. With 5 rows, at 0 and delta -1, floorMod(-1, 5) gives 4, the last row.
        val at = from?.let { f -> rows.indexOfFirst { it.key == f.key } } ?: -1
        // Wrap both ways: stepping off either end lands on the other.
        browsingRow = rows[Math.floorMod(at + delta, rows.size)]
        showWatchingLayer(Watching.Showing.Card)
    }

    /** Hides the browse card if it is up; otherwise drops the browse cursor. */
    fun stopBrowsing() {
        if (watchingLayer == Watching.Showing.Card) {
            hideWatchingLayer()
        } else {
            browsingRow = null
        }
    }

    /** Where the cursor sits among the rows browsable right now, as position to total. The first
     *  row is 1, nothing chosen 0. */
    fun browsePlace(): Pair<Int, Int> {
        val rows = browseListRows()
        val at = browsingRow?.let { b -> rows.indexOfFirst { it.key == b.key } } ?: -1
        // With the cursor on the 3rd of 10 rows this gives 3 to 10. With no cursor, or a cursor
        // not in the list, it gives 0 to the total.
        return (at + 1) to rows.size
    }

    /** @fun introState @type MutableState @def null @visible false @intent the show's skip-intro times */
    private val introState = mutableStateOf<IntroTimes?>(null)

    /** The current show's intro times, for the button that skips past the intro. */
    val intro: IntroTimes? get() = introState.value

    fun setIntro(v: IntroTimes?) {
        introState.value = v
    }

    /** Seeks past the intro when the playback position is where the skip button shows. */
    fun skipIntro(): Boolean {
        // Returns false without seeking when there are no intro times or the position is outside
        // the skip window.
        val times = intro?.takeIf { SkipIntro.showsAt(it, vod.position.value) } ?: return false
        vod.seekTo(SkipIntro.target(times))
        return true
    }

    private var returnOwner: WatchingReturnOwner? = null

    private var returnHoldJob: Job? = null

    private var returnWaiting: Boolean = false

    private var returnHeld: Boolean = false

    /**
     * Enter and Back while the watching options, the tiled view's menu or a pending Enter hold is
     * up. Meta+[ counts as Back too.
     */
    fun watchingMenuKey(event: KeyEvent): Boolean {
        // Returning false lets the key reach other handlers when no options layer, tiled menu or
        // pending hold is active.
        if (watchingLayer != Watching.Showing.Options && multi?.menuFor == null && !returnWaiting) return false
        if (
            (event.key == Key.Enter || event.key == Key.NumPadEnter) &&
            event.type == KeyEventType.KeyUp &&
            returnWaiting
        ) {
            // Enter was released while the hold was still pending, so the hold is cancelled and
            // the key is consumed. Clearing held stops the released key from counting as still
            // down.
            returnHoldJob?.cancel()
            returnWaiting = false
            returnHeld = false
            held.remove(event.key)
            return true
        }
        if (
            (event.key == Key.Escape || (event.isMetaPressed && event.key == Key.LeftBracket)) &&
            event.type == KeyEventType.KeyDown
        ) {
            // A dialog open over the player takes Back first.
            if (watchingDialogOpen()) return false
            // Back out of the menu first; a second press is what actually leaves.
            if (multi?.menuFor != null) {
                multi?.menuFor = null
                return true
            }
            return watchingKey(Watching.Key.Back)
        }
        return false
    }

    /** Any dialog over the player. Back must first close those before asking Watching to exit. */
    fun watchingDialogOpen(): Boolean {
        // A missing config counts as an open dialog, so Back is not passed on to Watching.
        return config == null || controlsNoteOpen || controlsHelpOpen || skipSizesDraft != null || blockingDialogOpen()
    }

    /** Like [watchingDialogOpen], except that an open text entry does not count. */
    fun groupFocusBlocked(): Boolean {
        return config == null || controlsNoteOpen || controlsHelpOpen || skipSizesDraft != null ||
            blockingDialogOpen(withTextEntry = false)
    }

    private fun blockingDialogOpen(withTextEntry: Boolean = true): Boolean {
        return (withTextEntry && TextEntry.open > 0) ||
            familyHelpSheet != null ||
            pickingHomeChannels ||
            feedback != null ||
            askPin != null ||
            newPin != null ||
            reminderDue != null ||
            lastCrash != null ||
            togetherAsk != null ||
            togetherFor != null ||
            askUpTo != null ||
            programme != null ||
            editingPlaylist != null ||
            signingIn ||
            profilePreviewOpen ||
            askingTerms ||
            whosWatching ||
            pickingSports ||
            aiHelp != null ||
            account.historyOffers.isNotEmpty()
    }

    private fun validWatchingReturnOwner(): Boolean {
        val owner = returnOwner ?: return false
        // The title, tiled view and session are compared by identity, so a replacement object with
        // the same content still ends the hold. The source is compared with watchingSourceFp while
        // a title is watched, otherwise with playingSourceFp.
        return watchingActive && !watchingDialogOpen() &&
            owner.profile == account.profileId &&
            owner.title === watching &&
            owner.channel == live.channel?.id &&
            owner.source == (if (watching != null) watchingSourceFp else playingSourceFp) &&
            owner.layer == watchingLayer &&
            owner.multi === multi &&
            owner.session === watchingSession
    }

    internal fun firePendingWatchingHold() {
        // A hold fires only if profile, channel, source, layer and dialogs are all as they were
        // when it was recorded. Any change drops it silently.
        if (!returnWaiting || !validWatchingReturnOwner()) return
        returnHeld = true
        performWatchingReturn(held = true)
    }

    fun cancelInvalidWatchingHold() {
        if (returnWaiting && !validWatchingReturnOwner()) returnHoldJob?.cancel()
    }

    private fun performWatchingReturn(held: Boolean) {
        multi?.let {
            // Nothing happens while the stream picker or a menu is open.
            if (it.choosing >= 0 || it.menuFor != null) return
            if (held) {
                // A held Enter opens the focused stream's menu in the tiled view.
                it.menuFor = it.focused
                return
            }
            // A short Enter in the tiled view moves the sound to the focused stream.
            soundTo(this, it.focused)
            return
        }
        watchingKey(Watching.Key.Ok, held)
    }

    /** Keys for the tiled multi-view grid. */
    private fun onKeyMultiView(event: KeyEvent): Boolean {
        val mv = multi ?: return false
        if (mv.choosing >= 0) return false // the picker owns the keys
        if (mv.menuFor != null) {
            return if (event.key == Key.Escape) {
                mv.menuFor = null
                true
            } else {
                false
            } // the menu owns the keys
        }
        return when (event.key) {
            // Enter goes through onKeyWatching so the tiled view shares the short-press and hold
            // handling.
            Key.Enter, Key.NumPadEnter -> onKeyWatching(event)
            Key.Escape -> {
                back()
                true
            }

            Key.Menu -> {
                mv.menuFor = mv.focused
                true
            }

            Key.DirectionLeft, Key.DirectionUp -> {
                // Focus stops at the first and last tile rather than wrapping.
                mv.focused = (mv.focused - 1).coerceAtLeast(0)
                true
            }

            Key.DirectionRight, Key.DirectionDown -> {
                mv.focused = (mv.focused + 1).coerceAtMost(mv.screens.lastIndex)
                true
            }

            else -> {
                false
            }
        }
    }
}
