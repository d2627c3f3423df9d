package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.lorvizo.account.Profile
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.kids.KidsHoldingKey
import tv.lorvizo.screens.ui.kids.KidsHoldingPresentation
import tv.lorvizo.settings.StartPlace
import tv.lorvizo.words.W

class AppState(private val scope: CoroutineScope) {
    private val log: EventLog
    private val live: LiveSession
    private val vod: VodSession
    val account: Account
    private var holdingChooserKey: KidsHoldingKey? = null
    val parental: Parental

    /** Stop what's playing now, remembering where so we can pick it up again. */
    private val hushed = mutableListOf<() -> Unit>()
    private fun hush() {
        // In multi-view every screen's session is paused; otherwise only the single live session
        // is.
        val players = multi?.screens?.map { it.session } ?: listOf(live)
        players.forEach { p ->
            when (val s = p.status.value) {
                is LiveSession.Status.Playing ->
                    if (!p.paused.value) { p.pause(); hushed += { p.resume() } }
                is LiveSession.Status.Tuning, is LiveSession.Status.Recovering ->
                    if (p === live) { p.channel?.let { c -> p.stop(); hushed += { play(c) } } }
                else -> {}
            }
        }
        if (watching != null && (vod.status.value == VodSession.Status.Playing ||
                vod.status.value == VodSession.Status.Loading) && !vod.paused.value) {
            vod.togglePause()
            // The resume checks again that a video is still open and still paused, so a pause or
            // close made since then is kept.
            hushed += { if (watching != null && vod.paused.value) vod.togglePause() }
        }
        log.add("who's watching: asking (${hushed.size} paused)")
    }

    /** Resumes what was paused, unless ordinary playback isn't allowed right now. */
    private fun unhush() {
        // When ordinary playback is blocked, pending resumes are dropped rather than saved for
        // later.
        if (!ordinaryAllowed) {
            hushed.clear()
            return
        }
        // The list is copied and cleared before the resumes run, so anything they add to it is
        // kept for the next round and not replayed now.
        val all = hushed.toList()
        hushed.clear()
        all.forEach { it() }
    }

    /** The sync started by the last profile switch. */
    private var switching: Job? = null

    fun chooseProfile(p: Profile, pinForCurrent: Boolean = false, onNote: (String) -> Unit = {}) {
        val me = account.profileId
        // Account state at the moment of choosing; the PIN callbacks are given this to check
        // against.
        val target = listOf(
            account.saved?.token,
            account.scopeGeneration,
            me,
            account.configurationRevision,
            account.me?.parentalPin,
        )
        // While playback is blocked, only the chooser opened for the current kids holding may
        // pick.
        if (!ordinaryAllowed) {
            val holding = kidsHolding as? KidsHoldingPresentation.Holding ?: return
            if (holdingChooserKey != holding.key) return
        }
        if (p.id == me && (!pinForCurrent || !p.hasPin)) {
            doneWhoIsWatching()
            return
        }
        if (p.id == me) {
            chooseProfileTheirPin(this, p, target) { doneWhoIsWatching() }
            return
        }
        // Leaving this profile needs the parental PIN; the choice is checked again once the PIN is verified.
        if (limits.leaveNeedsPin && parental.state.hasPin) {
            askPin = PinAsk(W.common.parentalPin, W.app.toLeaveProfile(account.profile?.name)) { code ->
                val extra = parental.verify(code) { chooseProfileCurrentChoice(target, this, p) }
                // The lambda returns a message to show, and null on success.
                if (!chooseProfileCurrentChoice(target, this, p)) W.account.couldntSaveItSentence
                else {
                    if (extra == null) {
                        if (p.hasPin) chooseProfileTheirPin(this, p, target, { chooseProfileSwitch(this, p, onNote, target) })
                        else chooseProfileSwitch(this, p, onNote, target)
                    }
                    extra
                }
            }
        } else if (p.hasPin) chooseProfileTheirPin(this, p, target) { chooseProfileSwitch(this, p, onNote, target) }
        else chooseProfileSwitch(this, p, onNote, target)
    }

    private fun switchProfile(id: String) {
        if (id == account.profileId) return
        // Resumes queued for the old profile must never run under the new one.
        hushed.clear()
        // A profile change ends whatever the previous one was playing.
        if (multi != null) leaveMultiView()
        live.stop()
        if (watching != null) stopWatching()
        account.chooseProfile(id)
        groupId = "@all"
        switching = scope.launch { account.sync(); playlistChanged() }
        log.add("profile: ${account.profile?.name ?: "someone"} is watching")
    }

    fun signedIn() {
        signingIn = false
        playlistChanged()
        parental.reconcile()
        if (askWho()) askWhoIsWatching(true, StartPlace.Asked.SignIn)
        say(W.app.signedIn)
    }

    fun signOut() = scope.launch { account.signOut(); playlistChanged() }

    // One undo, last thing only.
    var undo: (() -> Unit)? by mutableStateOf(null)
        private set
    fun undoNow() { undo?.invoke(); undo = null; note = null }
    /**
     * The note and its undo expire together after six seconds, but only if no newer note has
     * replaced it.
     */
    fun sayUndoable(text: String, undoIt: () -> Unit) { note = text; undo = undoIt; scope.launch { delay(6000); if (note == text) { note = null; undo = null } } }
    /**
     * A plain note drops any pending undo, since its message is no longer shown.
     */
    fun say(text: String) { undo = null; note = text; scope.launch { delay(3000); if (note == text) note = null } }

}
