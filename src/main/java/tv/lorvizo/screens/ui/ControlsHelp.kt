/*
 * Shows two modal dialogs driven by AppState: a keys reference and a skip-sizes editor, plus the
 * key table the reference shows. ControlsSurfaces checks app.controlsHelpOpen and
 * app.skipSizesDraft on each composition and opens a Modal for each one that is set. Each dialog's
 * content goes inside ControlsFocus, which takes focus and keeps it inside until the matching
 * state is cleared. It also routes Escape or Cmd+[ to the dialog's close callback. ControlsTable
 * builds a RemotePage from the input style and prefs. The skip editor writes picks back through
 * app.chooseSkipSizes, then either saves or cancels the draft.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tv.lorvizo.controls.RemotePage
import tv.lorvizo.controls.Watching
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.words.w

/**
 * Each section gets a headline, then one row per line with the key and action side by side, then a
 * 1dp hairline under the row; every Txt uses Int.MAX_VALUE maxLines, so long text wraps instead of
 * being cut off.
 */
@Composable
fun ControlsTable(app: AppState) {
    // Build the remote page from the input style and the user's prefs.
    val device = if (app.platform.input == InputStyle.Touch) RemotePage.Device.Touch else RemotePage.Device.Mac
    // Any input style other than Touch maps to the Mac device; backFlipsChannel true picks
    // PreviousChannel and false picks ChannelList; channelUpRaises is passed through unchanged.
    val page = RemotePage.full(
        device,
        if (app.prefs.backFlipsChannel) Watching.BackWhileWatching.PreviousChannel
        else Watching.BackWhileWatching.ChannelList,
        app.prefs.channelUpRaises,
    )

    for (section in page) {
        Txt(
            section.title,
            Hq.Type.headline,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            maxLines = Int.MAX_VALUE,
        )
        for (line in section.lines) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights split the row's width left after the 16dp spacing: with 700dp inside the
                // padding, 684dp remains, so the key gets about 233dp and the action about 451dp.
                Txt(
                    line.key,
                    Hq.Type.body,
                    color = Hq.Colors.textSecondary,
                    modifier = Modifier.weight(0.34f),
                    maxLines = Int.MAX_VALUE,
                )
                Txt(line.action, Hq.Type.body, modifier = Modifier.weight(0.66f), maxLines = Int.MAX_VALUE)
            }
            // The divider also follows the last line of a section, so it sits just above the next
            // headline.
            Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(Hq.Colors.hairline))
        }
    }
}

@Composable
fun ControlsSurfaces(app: AppState) {
    // Keys reference.
    if (app.controlsHelpOpen) {
        Modal(app::closeControlsHelp, 760.dp) {
            // canExit reads app.controlsHelpOpen when focus tries to leave, so focus escapes only
            // after closeControlsHelp has cleared the flag.
            ControlsFocus(close = app::closeControlsHelp, canExit = { !app.controlsHelpOpen }) {
                Txt(
                    if (app.platform.input == InputStyle.Touch) w.controls.touch else w.controls.whatKeysDo,
                    Hq.Type.title,
                    maxLines = Int.MAX_VALUE,
                )
                Txt(w.controls.whatRemoteDoesDetail, Hq.Type.callout, maxLines = Int.MAX_VALUE)
                val scroll = rememberScrollState()
                val scope = rememberCoroutineScope()
                val bodyFocus = remember { FocusRequester() }
                // Focusing the scrolling body means its key handler sees arrow presses before
                // focus moves to the Close button.
                LaunchedEffect(Unit) { bodyFocus.requestFocus() }
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(scroll)
                        .onPreviewKeyEvent { ev ->
                            // Arrow keys scroll the table while there is more to show.
                            if (ev.type != KeyEventType.KeyDown) {
                                // Only key-down acts, so one press scrolls once and key-ups fall
                                // through.
                                false
                            } else if (ev.key == Key.DirectionDown && scroll.canScrollForward) {
                                // Scrolls by one viewport height, so a 400px viewport moves 400px;
                                // at the bottom canScrollForward is false and the event is not
                                // consumed, so Down can move focus on to Close.
                                scope.launch { scroll.animateScrollBy(scroll.viewportSize.toFloat()) }
                                true
                            } else if (ev.key == Key.DirectionUp && scroll.canScrollBackward) {
                                scope.launch { scroll.animateScrollBy(-scroll.viewportSize.toFloat()) }
                                true
                            } else false
                        }
                        .focusRequester(bodyFocus)
                        .focusable()
                        .padding(vertical = 8.dp),
                ) {
                    ControlsTable(app)
                }
                PillButton(w.common.close, app::closeControlsHelp)
            }
        }
    }

    // Skip sizes editor.
    app.skipSizesDraft?.let {
        Modal(app::cancelSkipSizes, 640.dp) {
            // Focus stays trapped until saveSkipSizes or cancelSkipSizes sets the draft back to
            // null.
            ControlsFocus(close = app::cancelSkipSizes, canExit = { app.skipSizesDraft == null }) {
                Txt(w.settings.skipSizes, Hq.Type.title, maxLines = Int.MAX_VALUE)
                Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    // The labels are mapped from SKIP_BUTTON_CHOICES in order, so index i picked
                    // in the row is the same index in that list; only the small value is passed.
                    ChoiceRow(
                        title = w.settings.skipButtonsMac,
                        desc = w.settings.skipButtonsDetailMac,
                        current = Prefs.skipLabel(it.small),
                        choices = Prefs.SKIP_BUTTON_CHOICES.map(Prefs::skipLabel),
                        onChange = { i -> app.chooseSkipSizes(small = Prefs.SKIP_BUTTON_CHOICES[i]) },
                    )
                    // Same index mapping against SKIP_RING_CHOICES, changing only the big value.
                    ChoiceRow(
                        title = w.settings.skipRingMac,
                        desc = w.settings.bigJumps,
                        current = Prefs.skipLabel(it.big),
                        choices = Prefs.SKIP_RING_CHOICES.map(Prefs::skipLabel),
                        onChange = { i -> app.chooseSkipSizes(big = Prefs.SKIP_RING_CHOICES[i]) },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    PillButton(w.common.done, app::saveSkipSizes)
                    PillButton(w.common.cancel, app::cancelSkipSizes, primary = false)
                }
            }
        }
    }
}

/** Focus scope for the dialogs: takes focus when shown, keeps focus inside
 *  until [canExit] allows leaving, and calls [close] on Escape or Cmd+[. */
@Composable
private fun ControlsFocus(close: () -> Unit, canExit: () -> Boolean, content: @Composable ColumnScope.() -> Unit) {
    // An Enter key-up whose key-down was not seen here is consumed, so a press
    // that started before the dialog appeared doesn't click the focused button.
    val focus = remember { FocusRequester() }
    // Set on an Enter key-down seen inside this scope and cleared on the matching key-up.
    var returnDown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .focusProperties { onExit = { if (!canExit()) cancelFocusChange() } }
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && (ev.key == Key.Escape || (ev.isMetaPressed && ev.key == Key.LeftBracket))) {
                    close(); true
                } else if (ev.key != Key.Enter && ev.key != Key.NumPadEnter) {
                    false
                } else if (ev.type == KeyEventType.KeyDown) {
                    // The key-down is recorded but not consumed, so the focused button still gets
                    // the press.
                    returnDown = true; false
                } else if (ev.type == KeyEventType.KeyUp) {
                    // A key-up with a recorded key-down resets the flag and passes through; one
                    // without a recorded key-down is swallowed.
                    if (returnDown) { returnDown = false; false } else true
                } else false
            }
            .focusGroup(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}
