/*
 * Compose pieces for the watching screen: a timer that hides the controls after inactivity, a key
 * hint, a prompt that replaces that hint, and a one-time note about remote keys. All state lives
 * in AppState; these functions read it and hand changes back through its methods, such as
 * applyWatching, cancelInvalidWatchingHold, offerControlsNote and closeControlsNote.
 * WatchingQuestion writes app.watchingPrompt, and WatchingHint then shows that prompt's label with
 * the Return key instead of its own default key and action. The deadline effect restarts whenever
 * the facts, the activity revision, hover, either pause state or the behind flag changes, so any
 * such change pushes the hide back.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.controls.Watching
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.words.w

/** Hides the watching controls once their deadline passes without new
 *  activity. The newest state is re-read before hiding. */
@Composable
internal fun WatchingDeadline(app: AppState) {
    val livePaused by app.live.paused.collectAsState()
    val vodPaused by app.vod.paused.collectAsState()
    val behind by app.live.behind.collectAsState()
    val facts = app.watchingFacts()
    val revision = app.watchingActivity
    val modal = app.watchingDialogOpen()
    // Any change of profile, watching item, session, channel, layer or dialog state asks AppState
    // to drop a hold that no longer applies.
    LaunchedEffect(app.account.profileId, app.watching, app.watchingSession, app.live.channel?.id, app.watchingLayer, modal) {
        app.cancelInvalidWatchingHold()
    }
    // Each key change cancels the pending delay and starts a new one, so the countdown always runs
    // from the latest change.
    LaunchedEffect(facts, revision, app.watchingHover, livePaused, vodPaused, behind, app.watchingActive) {
        if (!app.watchingActive) return@LaunchedEffect
        // Hovering the expanded controls keeps them open.
        if (app.watchingHover &&
            facts.showing == Watching.Showing.Controls) return@LaunchedEffect
        // A null timeout means the current showing state does not hide on its own, so no timer is
        // started.
        val hideMs = Watching.timeoutMillis(facts) ?: return@LaunchedEffect
        delay(hideMs)
        // revision was captured when this run started; if activity was recorded during the delay,
        // the hide is skipped.
        if (revision != app.watchingActivity) return@LaunchedEffect
        // Facts are read again because state may have moved during the delay, while facts.showing
        // passes the state the timeout was measured for.
        app.applyWatching(Watching.onTimeout(app.watchingFacts(), facts.showing))
    }
}

/** A quiet hint naming the keys for the current action and its options.
 *  Not shown for touch input. */
@Composable
internal fun WatchingHint(app: AppState, paused: Boolean, card: Boolean = false, modifier: Modifier = Modifier) {
    if (LocalInputStyle.current == InputStyle.Touch) return
    val keyboard = app.hint.input == HintController.Input.Keyboard
    val prompt = app.watchingPrompt?.label
    // A prompt, a card or keyboard input gives Return; otherwise Space. For example, remote input
    // on a paused player with no prompt shows Space with Play.
    val key = prompt?.let { w.controls.returnKey }
        ?: if (card) w.controls.returnKey else if (keyboard) w.controls.returnKey else w.controls.space
    // The prompt label wins, then Watch for cards, then Controls for keyboard input on the
    // Announce layer, else Play or Pause by the paused flag.
    val action = prompt
        ?: if (card) w.controls.watch
        else if (keyboard && app.watchingLayer == Watching.Showing.Announce) w.controls.controls
        else if (paused) w.controls.play else w.controls.pause
    BoxWithConstraints(modifier.fillMaxWidth(), Alignment.BottomEnd) {
        // Below 560 dp of width the hint is not drawn, and above it the row is capped at 45% of
        // the width.
        if (maxWidth < 560.dp) return@BoxWithConstraints
        Row(
            Modifier
                .widthIn(max = maxWidth * 0.45f)
                .background(Hq.Colors.surfaceRaised, Hq.Shapes.pill)
                .border(1.dp, Hq.Colors.hairline, Hq.Shapes.pill)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight with fill = false lets a long label shrink within the cap without stretching
            // a short one.
            HintKey(key); Txt(action, Hq.Type.callout, Modifier.weight(1f, fill = false))
            Txt("·", Hq.Type.callout, color = Hq.Colors.textSecondary)
            HintKey(w.controls.rightClick); Txt(if (card) w.controls.more else w.controls.options, Hq.Type.callout, Modifier.weight(1f, fill = false))
        }
    }
}

/** Installs a prompt that overrides the watching hint while this composition
 *  lives. On dispose it is cleared only if it is still the current prompt. */
@Composable
internal fun WatchingQuestion(app: AppState, owner: Any?, label: String, answer: () -> Unit, dismiss: () -> Unit) {
    DisposableEffect(owner, label) {
        val question = AppState.WatchingPrompt(label, answer, dismiss)
        // The last writer wins, so a newer question replaces any earlier one.
        app.watchingPrompt = question
        // The identity check keeps an older question's disposal from clearing a newer one
        // installed by another composition.
        onDispose { if (app.watchingPrompt === question) app.watchingPrompt = null }
    }
}

/** Tells remote and keyboard users about the controls, when the app offers the note. */
@Composable
internal fun ControlsUpdateNews(app: AppState) {
    // Touch input has no remote keys to learn.
    if (LocalInputStyle.current == InputStyle.Touch) return
    val key = app.account.profileId
    val occupied = app.watchingActive
    val seen = app.prefs.controlsNoteSeen
    val whosWatching = app.whosWatching
    val askingTerms = app.askingTerms
    // offerControlsNote runs again whenever the profile, activity, seen flag, who's-watching state
    // or terms prompt changes.
    LaunchedEffect(key, occupied, seen, whosWatching, askingTerms) { app.offerControlsNote() }
    // The owner read here is passed to every close call from this note.
    val owner = app.controlsNoteOwner
    if (app.controlsNoteOpen) {
        Modal({ app.closeControlsNote(owner) }, 600.dp) {
            // NewsFocus takes focus once, so Enter closes the note like "Got it".
            NewsFocus(onReturn = { app.closeControlsNote(owner) }) {
                Txt(w.controls.remoteSimpler, Hq.Type.title)
                Spacer(Modifier.padding(6.dp))
                ControlsNewsRow(w.controls.returnKey, w.controls.remoteNoteOk)
                ControlsNewsRow(w.controls.rightClick, w.controls.remoteNoteHold)
                ControlsNewsRow("←", w.controls.remoteNoteLeft)
                ControlsNewsRow("→", w.controls.remoteNoteRight)
                Spacer(Modifier.padding(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    PillButton(w.controls.gotIt, { app.closeControlsNote(owner) })
                    // Unlike the other close paths, this button passes true as the second
                    // argument.
                    PillButton(w.controls.whatKeysDo, { app.closeControlsNote(owner, true) }, false)
                }
            }
        }
    }
}

/**
 * One note row: a key badge followed by its action text, wrapped to at most three lines.
 */
@Composable private fun ControlsNewsRow(key: String, action: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        HintKey(key); Txt(action, Hq.Type.body, maxLines = 3)
    }
}

/** Takes focus once and calls [onReturn] when Enter is released while the
 *  column itself holds focus. */
@Composable private fun NewsFocus(onReturn: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val focus = remember { FocusRequester() }
    // The Unit key means focus is requested only once, each time this enters composition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(
        Modifier.focusRequester(focus).onKeyEvent {
            // Only the release of Enter or NumPad Enter is consumed; every other event returns
            // false and keeps propagating.
            if ((it.key == Key.Enter || it.key == Key.NumPadEnter) && it.type == KeyEventType.KeyUp) { onReturn(); true } else false
        }.focusable(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}
