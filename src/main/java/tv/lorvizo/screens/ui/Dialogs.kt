package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import tv.lorvizo.account.Crashes
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.LOW_MEMORY_CRASH
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.words.w

/**
 * The dialogs [AppState] opens by setting their state, each shown while its state is set. A PIN
 * prompt comes last, so it sits over the dialog that asked for it (who's watching asks for one).
 */
@Composable
fun Dialogs(app: AppState) {
    app.lastCrash?.let { CrashDialog(app, it) }
    if (app.askingTerms) TermsSheet(app)
    app.editingPlaylist?.let { key(it) { PlaylistEditor(app, it) } }
    if (app.signingIn) SignInSheet(app)
    app.familyHelpSheet?.let { FamilyHelpSheet(app, it) }
    if (app.pickingSports) SportsPicker(app)
    app.programme?.let { (channel, p) -> key(channel.id, p.start) { ProgrammeDialog(app, channel, p) } }
    app.reminderDue?.let { key(it.startMs) { ReminderPopup(app, it) } }
    if (app.whosWatching) WhosWatching(app)
    app.newPin?.let { ask -> key(ask) { NewPinEntry(ask.title, { app.newPin = null }, ask.save) { if (app.newPin === ask) app.newPin = null } } }
    app.askPin?.let { ask ->
        // The check may itself ask again (a new PinAsk or NewPin); only this ask is closed.
        val close = { if (app.askPin === ask) app.askPin = null }
        key(ask) { PinEntry(ask.title, ask.hint, ask.check, close) { close() } }
    }
}

/**
 * A one-line text field in the dialogs' style, with [hint] shown while it is empty; [modifier]
 * goes on the field itself (a test finds it by its tag).
 */
@Composable
internal fun DialogField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
    lines: Int = 1,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(Hq.Shapes.control)
            .background(Hq.Colors.surface)
            .border(1.dp, Hq.Colors.hairline, Hq.Shapes.control)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        if (value.isEmpty()) Txt(hint, Hq.Type.body, color = Hq.Colors.textTertiary)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = lines == 1,
            minLines = lines,
            textStyle = Hq.Type.body.copy(color = Hq.Colors.textPrimary),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(Hq.Colors.accent),
            modifier = modifier.fillMaxWidth(),
        )
    }
}

/** A message under a dialog's fields: what went wrong, in the danger colour. */
@Composable
internal fun DialogNote(note: String?) {
    if (note.isNullOrEmpty()) return
    Spacer(Modifier.height(8.dp))
    Txt(note, Hq.Type.callout, Modifier.testTag("dialog-note"), color = Hq.Colors.danger, lines = 3)
}

/** The first-run terms: each document's title and text; accepting opens the new playlist. */
@Composable
private fun TermsSheet(app: AppState) {
    val close = { app.askingTerms = false }
    val docs = remember { Legal.FIRST_RUN.mapNotNull { Legal.read(it) } }
    Modal(close, 560.dp) {
        Txt(w.dialogs.termsTitle, Hq.Type.title)
        Spacer(Modifier.height(12.dp))
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (doc in docs) {
                Txt(doc.title, Hq.Type.headline)
                Txt(doc.body, Hq.Type.callout, maxLines = Int.MAX_VALUE)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton(w.dialogs.iAccept, app::acceptTerms)
            PillButton(w.common.cancel, close, primary = false)
        }
    }
}

/**
 * Who's watching: the account's profiles. Choosing one, the current one too, asks for its PIN
 * first when it has one (and for the parental PIN when leaving this profile needs it).
 */
@Composable
private fun WhosWatching(app: AppState) {
    var note by remember { mutableStateOf<String?>(null) }
    val profiles = app.account.saved?.profiles.orEmpty().sortedBy { it.position }
    Modal({ app.whosWatching = false }, 420.dp) {
        Txt(w.account.whosWatchingTitle, Hq.Type.title)
        Spacer(Modifier.height(12.dp))
        for (p in profiles) {
            ListRow(
                selected = p.id == app.account.profileId,
                onClick = { note = null; app.chooseProfile(p, pinForCurrent = true) { note = it } },
                focuscolors = false,
            ) {
                ProfileDot(p.name, p.color, 28.dp)
                Txt(if (p.kids) "${p.name} ${w.library.kidsMark}" else p.name, Hq.Type.body)
            }
        }
        DialogNote(note)
    }
}

/** A reminder coming due: watch its channel now, or let it go. Either way the reminder is done. */
@Composable
private fun ReminderPopup(app: AppState, r: Library.Reminder) {
    // Looked up among all copies, so a reminder on a copy merged into another still finds it.
    val channel = app.lineup("@all").byId[r.channelId]
    val done = {
        app.library.setReminder(r.channelId, r.channelName, r.title, r.startMs / 1000, r.endsAt / 1000, false)
        app.reminderDue = null
    }
    Modal(done, 400.dp) {
        ReminderContent(r)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (channel != null) PillButton(w.library.watchNow, { done(); app.watchReminded(channel) })
            PillButton(w.common.close, done, primary = channel == null)
        }
    }
}

/** A crash the program noted: send its report (signed in with Plus), or close. */
@Composable
private fun CrashDialog(app: AppState, crash: Crashes.Crash) {
    val close = { app.lastCrash = null }
    val plus = app.account.saved?.me?.plus == true
    Modal(close, 440.dp) {
        Txt(w.playlists.lorvizoClosed, Hq.Type.title, lines = 2)
        Spacer(Modifier.height(6.dp))
        Txt(if (crash.message == LOW_MEMORY_CRASH) w.dialogs.lowMemory else crash.message, Hq.Type.callout, lines = 3)
        if (app.account.signedIn && !plus) Txt(w.playlists.reportsComeWithPlus, Hq.Type.caption)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (plus) PillButton(w.playlists.sendAReport, { app.reportCrash(crash); close() })
            PillButton(w.common.close, close, primary = !plus)
        }
    }
}

/**
 * One programme of the guide: watch it while it is on, play it from the start while catch-up
 * holds it, or be reminded of it before it starts.
 */
@Composable
private fun ProgrammeDialog(app: AppState, channel: SourceChannel, p: SourceProgramme) {
    val row = app.programmeRow
    val close = { app.programme = null }
    val now = nowMillis() / 1000
    Modal(close, 480.dp) {
        Txt(p.title, Hq.Type.title, lines = 2)
        Spacer(Modifier.height(4.dp))
        Txt("${channel.name}  ·  ${dayAndTime(p.start)}–${time(p.stop)}", Hq.Type.caption)
        p.description?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(10.dp))
            Txt(it, Hq.Type.callout, maxLines = 8)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (p.start <= now && p.stop > now) {
                PillButton(w.controls.watch, { close(); if (row != null) app.play(row) else app.play(channel) })
            }
            if (app.replayable(channel, p)) {
                PillButton(w.library.playFromTheStart, { close(); if (row != null) app.watchFrom(row, p) else app.watchFrom(channel, p) })
            }
            if (p.start > now) {
                val fp = row?.fp ?: app.catalog.sourceFp
                val on = app.library.hasReminder(channel.id, p.start, fp)
                PillButton(if (on) w.library.cancelTheReminder else w.common.remindMe, {
                    app.library.setReminder(channel.id, channel.name, p.title, p.start, p.stop, !on, fp)
                    close()
                }, primary = false)
            }
            PillButton(w.common.close, close, primary = false)
        }
    }
}

/** The leagues to follow, and the teams followed so far; a tick marks each one followed. */
@Composable
private fun SportsPicker(app: AppState) {
    val close = { app.pickingSports = false }
    LaunchedEffect(Unit) { if (app.sportsLeagues.leagues.isEmpty()) app.refreshSportsLeagues() }
    app.store.items // read so the ticks follow the store
    val follows = app.library.sportsFollows()
    val leagues = app.sportsLeagues.leagues.map { SportsFollow.league(it.name) }
    val teams = follows.filter { it.kind == SportsFollow.Kind.Team }
    Modal(close, 480.dp) {
        Txt(w.dialogs.followTitle, Hq.Type.title)
        Spacer(Modifier.height(8.dp))
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            if (leagues.isEmpty() && follows.isEmpty()) Txt(w.library.sportsGathers, Hq.Type.callout, lines = 2)
            for ((title, list) in listOf(w.dialogs.leagues to (leagues + follows.filter { it.kind == SportsFollow.Kind.League }).distinctBy { it.key }, w.dialogs.teams to teams)) {
                if (list.isEmpty()) continue
                SectionHeader(title)
                for (f in list) {
                    val on = follows.any { it.key == f.key }
                    ListRow(onClick = { app.library.followSports(f, !on) }, focuscolors = false,
                        trailing = { if (on) Icon(Icons.Rounded.Check, 16.dp, Hq.Colors.accent) }) {
                        Txt(f.name, Hq.Type.body)
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) { PillButton(w.common.done, close) }
    }
}
