package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.controls.Hint
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.onPointerEvent
import tv.lorvizo.sports.FightBout
import tv.lorvizo.sports.FightTape
import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.OkAction
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.sports.SportsOk
import tv.lorvizo.sports.TableTab
import tv.lorvizo.sports.TimeOnly
import tv.lorvizo.words.w

/**
 * The sports Guide's hover/action chrome: the OK menu and its submenus.
 */

/** Shows [hint] in the hint bar while the pointer hovers this node. */
@Composable
fun Modifier.hoverHint(app: AppState, hint: Hint): Modifier = hinted(hint)

/** Right-click: open at the cursor, so the menu lands where the user reached
 *  from. The last pointer position is tracked on moves and on the menu
 *  gesture itself, and read when the menu click fires. */
@Composable
fun Modifier.rightClick(label: String? = w.controls.more, onAt: (IntOffset) -> Unit): Modifier {
    // The position is Offset.Zero until the first move or menu gesture updates it.
    var pointer by remember { mutableStateOf(Offset.Zero) }
    return this
        .onPointerEvent(PointerEventType.Move) { pointer = it.changes.first().position }
        .menuClick(
            { pointer = it },
            { onAt(IntOffset(pointer.x.toInt(), pointer.y.toInt())) },
        )
        // Accessibility: a long-click action opens the menu at the origin.
        .semantics {
            // Returning true reports the action as handled.
            onLongClick(label) { onAt(IntOffset.Zero); true }
        }
}

/** A secondary (right) button press: [onPress] gets where it landed, then [onMenu] opens the menu. */
fun Modifier.menuClick(onPress: (Offset) -> Unit = {}, onMenu: () -> Unit): Modifier =
    onPointerEvent(PointerEventType.Press) { e ->
        if (e.buttons.isSecondaryPressed) {
            onPress(e.changes.first().position)
            onMenu()
        }
    }

/** A short notice floating at the top of the screen; it clears itself after
 *  three seconds unless a newer notice has replaced it. */
@Composable
fun SportsToast(app: AppState) {
    val note = app.sportsNote ?: return
    // The effect is keyed on the note, so a new note restarts the timer. The equality check stops
    // an old timer from clearing a newer note.
    LaunchedEffect(note) { delay(3000); if (app.sportsNote == note) app.sportsNote = null }
    Box(Modifier.fillMaxSize().padding(top = 24.dp), Alignment.TopCenter) {
        Box(Modifier
            .background(Hq.Colors.surfaceRaised, Hq.Shapes.panel)
            .border(1.dp, Hq.Colors.hairline, Hq.Shapes.panel)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        ) { Txt(note, Hq.Type.body, color = Hq.Colors.textPrimary) }
    }
}

// ---- Game OK menu ---------------------------------------------------------

/** What OK will do for this game, shown before the user presses it. */
fun gameHint(app: AppState, sports: SportsView, g: SportsGame, now: Long): Hint {
    // This uses the same inputs as runGameOk, so the hint names the action that OK runs for the
    // same now.
    val channel = sports.channel(g)
    return SportsOk.hint(SportsOk.forGame(g, now, channel != null, hasReminder(app, g)), channel?.name)
}

/** Runs the OK action for a game: watch, toggle the reminder, find it
 *  elsewhere, or fall back to the menu. */
fun runGameOk(
    app: AppState, sports: SportsView, g: SportsGame, now: Long,
    onFind: (FindTarget) -> Unit,
    onMenu: () -> Unit,
) {
    val channel = sports.channel(g)
    val live = hasReminder(app, g)
    // Reminder state is read once, so Remind and CancelReminder both flip it through !live. The
    // channel!! relies on Watch only being chosen when forGame was told a channel exists.
    when (val action = SportsOk.forGame(g, now, channel != null, live)) {
        OkAction.Watch -> app.playGame(sports, channel!!)
        OkAction.Remind, OkAction.CancelReminder -> remind(app, sports, g, !live)
        OkAction.FindIt -> onFind(SportsOk.findTarget(g))
        else -> onMenu()
    }
}

@Composable
fun FindMenu(
    app: AppState, target: FindTarget, at: IntOffset, onDismiss: () -> Unit,
) {
    HqMenu(at, onDismiss) {
        MenuHeader(
            w.library.notOnYourChannels,
            target.broadcasters.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let(w.library::feedSaysOnAt),
        )
        MenuItem(
            w.library.searchYourChannelsFor(target.query), Icons.Rounded.Search,
            onClick = { onDismiss(); app.query = target.query; app.open(Page.Search) },
        )
        MenuItem(
            w.library.showSportsChannels, Icons.Rounded.Tv,
            onClick = { onDismiss(); app.showSportsChannels() },
        )
        // Reminders only make sense for games that haven't started yet.
        if (target.start > nowMillis() / 1000) {
            // The label is read at composition, so it flips between cancel and remind with the
            // stored state.
            val on = app.library.hasReminder(TimeOnly.id(target.title), target.start)
            MenuItem(
                if (on) w.library.cancelTheReminder else w.library.remindAnyway,
                Icons.Rounded.Notifications,
                onClick = { onDismiss(); remindAnyway(app, target) },
            )
        }
    }
}

// ---- Fight tape -----------------------------------------------------------

/** The tale of the tape for a bout: both fighters side by side, then one row
 *  per compared fact. */
@Composable
fun FighterTapeMenu(
    app: AppState, bout: FightBout, at: IntOffset, onDismiss: () -> Unit,
) {
    HqMenu(at, onDismiss) {
        // Weight class and scheduled rounds, whichever are known.
        val stakes = listOfNotNull(bout.weight, bout.rounds?.let { "${w.library.roundsLabel} $it" })
        // With neither weight nor rounds known, the subtitle is an empty string.
        MenuHeader(w.library.fighterDetails, stakes.joinToString("  ·  "))
        // Fighter names with their flags, first fighter left, second right.
        Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp).width(420.dp), verticalAlignment = Alignment.Top) {
            listOf(bout.a, bout.b).forEachIndexed { i, fighter ->
                Column(Modifier.weight(1f), horizontalAlignment = if (i == 0) Alignment.Start else Alignment.End) {
                    fighter.flagLogo?.let { Crest(app, it, 34.dp) }
                    Txt(fighter.name, Hq.Type.title, maxLines = 2)
                }
            }
        }
        for (row in FightTape.rows(bout)) {
            Row(Modifier.padding(horizontal = 10.dp, vertical = 3.dp).width(420.dp), verticalAlignment = Alignment.CenterVertically) {
                // A missing value renders blank, so both fighter columns stay aligned around the
                // label.
                Txt(row.a ?: "", Hq.Type.headline, Modifier.weight(1f))
                // Any kind other than Record is labelled as country.
                Txt(
                    if (row.kind == FightTape.Kind.Record) w.library.recordLabel else w.library.countryLabel,
                    Hq.Type.caption, Modifier.width(90.dp), color = Hq.Colors.textTertiary,
                )
                Txt(row.b ?: "", Hq.Type.headline, Modifier.weight(1f))
            }
        }
    }
}

// ---- Table view -----------------------------------------------------------

/** A full-screen table with a back button; tabs are shown only when there is
 *  more than one. */
@Composable
fun SportsTableView(title: String, tabs: List<TableTab>, onBack: () -> Unit) {
    var tab by remember { mutableStateOf(0) }
    // The tab index is clamped so that a shorter tab list cannot index past its end. With an empty
    // list the range is 0..-1 and coerceIn throws, so tabs must not be empty.
    val current = tabs[tab.coerceIn(0, tabs.size - 1)]
    Column(Modifier.fillMaxSize().background(Hq.Colors.surface).padding(16.dp)) {
        Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            PillButton(w.common.back, onBack, false)
            Txt(title, Hq.Type.title)
        }
        // The highlighted pill is the one equal to current, so a clamped index still marks the tab
        // being shown.
        if (tabs.size > 1) Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            tabs.forEachIndexed { i, t -> PillButton(t.title, { tab = i }, t == current) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys join the row's index with its first and second values as text, and LazyColumn
            // requires unique keys. The index keeps rows whose joined text matches, such as
            // ("A1", "") and ("A", "1"), apart.
            itemsIndexed(current.rows, key = { i, row -> "" + i + "|" + row.first + row.second }) { i, _ ->
                SportsTableViewItemContent(current.rows, current).invoke(this, i)
            }
        }
    }
}
