/*
 * Shows the family-help sheet and the code part it switches to, both drawn from the state values
 * of app.familyHelp. Each list action goes through step, which runs one suspend call at a time on
 * the sheet's coroutine scope. While a step runs its buttons are disabled, and a step whose
 * outcome is not ok leaves a note. The sheet string picks the mode, and the bottom buttons change
 * it by setting app.familyHelpSheet, which comes back in as sheet. CodePart keeps its own busy
 * flag and PIN text and shows the model's code once one exists.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tv.lorvizo.help.CodeView
import tv.lorvizo.help.HelpOutcome
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.words.w

/**
 * The family-help sheet. [sheet] "list": the one asking to help, the helpers (let in, stop a visit,
 * remove) and their visits' changes (each undone one by one); "choose": a code to give someone,
 * behind the parental PIN when one is set, its QR code, and the answer to whoever entered it.
 */
@Composable
internal fun FamilyHelpSheet(app: AppState, sheet: String) {
    val model = app.familyHelp
    // This scope belongs to the sheet's place in composition, so steps still running are cancelled
    // when the sheet leaves.
    val scope = rememberCoroutineScope()
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val close = { app.familyHelpSheet = null }
    /** Runs one step of the model; a step that didn't work leaves its message. */
    fun step(block: suspend () -> HelpOutcome) {
        // A tap that comes while a step is running is dropped, so steps never overlap.
        if (busy) return
        busy = true
        note = null
        // An ok outcome leaves the note empty. A failed outcome shows its own message, or the
        // generic failure text when it has none.
        scope.launch { note = block().takeIf { !it.ok }?.let { it.message ?: w.help.failed }; busy = false }
    }

    Modal(close, 560.dp) {
        Txt(w.dialogs.familyHelp, Hq.Type.title)
        Spacer(Modifier.height(6.dp))
        Txt(w.dialogs.familyHelpDetail, Hq.Type.callout, lines = 2)
        Spacer(Modifier.height(12.dp))
        // A pending request to help is shown above both modes.
        model.asking.value?.let { ask ->
            Txt(w.dialogs.wantsToHelp(ask.name), Hq.Type.headline, lines = 2)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton(w.dialogs.letThemHelp, { step { answerYes(model, app) } }, enabled = !busy)
                PillButton(w.dialogs.no, { step { answerNo(model, app) } }, primary = false, enabled = !busy)
            }
            Spacer(Modifier.height(12.dp))
        }
        // Any sheet value other than "choose" shows the list.
        if (sheet == "choose") CodePart(app, scope) else Column(
            Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val now = nowMillis()
            val helpers = model.helpers.value
            if (helpers.isEmpty()) Txt(w.dialogs.noHelpersYet, Hq.Type.callout)
            for (h in helpers) {
                // A helper with no visit counts as ending at 0, so they are never shown as
                // visiting. A visit whose until is later than now counts as in progress and offers
                // stopping it.
                val visiting = (h.visit?.until ?: 0L) > now
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Txt(h.name, Hq.Type.body, Modifier.weight(1f))
                    // The time passed here is read when the button is tapped, not the now read
                    // during composition.
                    SmallButton(if (visiting) w.dialogs.stopVisit else w.dialogs.letIn, !busy) { step { resolveHelp(model, h, nowMillis()) } }
                    SmallButton(w.dialogs.remove, !busy) { step { removeHelp(model, h) } }
                }
            }
            // A visit with no changes gets no header.
            for (v in model.visits.value) if (v.changes.isNotEmpty()) {
                // Milliseconds become seconds, the unit dayAndTime is also given for programme
                // times.
                SectionHeader(w.dialogs.visitOf(v.helper, dayAndTime(v.from / 1000)))
                for (c in v.changes) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Txt("${c.text}  ·  ${c.time}", Hq.Type.callout, Modifier.weight(1f))
                    // An undone change shows a label in place of its undo button.
                    if (c.undone) Txt(w.dialogs.undone, Hq.Type.caption) else SmallButton(w.app.undo, !busy) { step { undoChange(model, c) } }
                }
            }
        }
        DialogNote(note)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // These buttons switch the mode by setting the sheet state that comes back in as
            // sheet.
            if (sheet != "choose") PillButton(w.dialogs.giveACode, { app.familyHelpSheet = "choose" })
            else PillButton(w.common.back, { app.familyHelpSheet = "list" }, primary = false)
            PillButton(w.common.close, close, primary = false)
        }
    }
}

/** The code to give a helper: made behind the parental PIN when one is set, then shown with its QR code. */
@Composable
private fun CodePart(app: AppState, scope: kotlinx.coroutines.CoroutineScope) {
    val model = app.familyHelp
    // Set back to true after every submit; submitCode receives it along with busy.
    val askPin = remember { mutableStateOf(true) }
    // This flag is separate from the sheet's busy, so the asking buttons stay enabled while a code
    // is being made.
    val busy = remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    // Shown displays the code. Any other state offers the PIN field and the make button, and
    // Problem also shows its message.
    when (val code = model.code.value) {
        is CodeView.Shown -> {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The QR code holds the fullest form available: uriComplete, else uri, else the
                // bare code.
                QrCode(code.uriComplete ?: code.uri ?: code.code, 140.dp)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Txt(code.code, Hq.Type.largeTitle, Modifier.testTag("help-code"))
                    // The address is shown without its scheme, as the part after "://".
                    code.uri?.let { Txt(w.playlists.orGoTo(it.substringAfter("://")), Hq.Type.callout, lines = 2) }
                    Txt(code.until, Hq.Type.caption, lines = 2)
                    PillButton(w.dialogs.takeCodeBack, { scope.launch { cancelCodeAndCloseSheet(model, app) } }, primary = false)
                }
            }
        }
        else -> {
            // With no parental PIN set, a code is made without one.
            if (app.parental.state.hasPin) DialogField(pin, { pin = it }, w.dialogs.pinForCode, Modifier.testTag("help-pin"), secret = true)
            Spacer(Modifier.height(10.dp))
            PillButton(w.dialogs.makeCode, {
                // A tap that arrives while a code is being made is ignored, so only one submit
                // runs at a time.
                if (!busy.value) {
                    busy.value = true
                    // The field is emptied for the next try, whatever the answer.
                    scope.launch { submitCode(model, pin, askPin, busy); pin = ""; askPin.value = true }
                }
            }, enabled = !busy.value)
            (code as? CodeView.Problem)?.let { DialogNote(it.message) }
        }
    }
}
