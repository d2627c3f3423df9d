package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hints
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.onPointerEvent
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.w

/** A channel's station key: "fp/id" within one playlist. */
typealias Station = String

/**
 * One channel of a list: the highlighted row marked, the playing one tinted. A click highlights it
 * and plays it (full screen when it already plays), a right click opens its menu. The [guide] cell
 * is the narrower one beside the programme lane: no number and no programme line.
 */
@Composable
fun ChannelRow(app: AppState, row: AppState.LiveRow, guide: Boolean) {
    var menu by remember { mutableStateOf<IntOffset?>(null) }
    val playing = app.isPlaying(row)
    val hint = Hints.channel(playing)
    val programmes by row.catalog.guide.collectAsState()
    Box {
        ListRow(
            selected = playing,
            active = app.isHighlighted(row),
            onClick = {
                app.highlight(row)
                if (playing) app.watchLive(row) else app.play(row)
            },
            modifier = Modifier.rightClick { menu = it },
            hint = hint.ok,
            hintText = hint.hold,
        ) {
            val number = app.numberOf(row.channel, row.catalog)
            if (!guide && number > 0) Txt(number.toString(), Hq.Type.number, Modifier.width(36.dp), Hq.Colors.textTertiary)
            ChannelLogo(row.channel, if (guide) 26.dp else 30.dp)
            Column(Modifier.weight(1f)) {
                Txt(row.channel.name, Hq.Type.body, color = if (playing) Hq.Colors.textPrimary else Hq.Colors.textSecondary)
                // What is on now, read again whenever the guide changes.
                val on = if (guide) null else remember(programmes, row.key) { row.catalog.nowNext(row.channel.id).first }
                if (on != null) Txt(on.title, Hq.Type.caption, color = Hq.Colors.textTertiary)
            }
        }
        menu?.let { at -> ChannelMenu(app, row, at) { menu = null } }
    }
}

/**
 * A channel's programmes laid along the guide's time axis: [from] to [from] + [span] (seconds)
 * across [laneWidth] dp, [pxPerMin] dp a minute. The on-air block is shaded, [expanded] (the one
 * the keyboard is on) outlined; [onHover] hears the programme under the pointer (null on leaving).
 */
@Composable
fun Lane(
    app: AppState,
    row: AppState.LiveRow,
    programmes: List<SourceProgramme>,
    from: Long,
    span: Long,
    now: Long,
    laneWidth: Float,
    pxPerMin: Float,
    expanded: SourceProgramme?,
    onHover: (SourceProgramme?) -> Unit,
) {
    var menu by remember { mutableStateOf<Pair<SourceProgramme, IntOffset>?>(null) }
    val to = from + span
    Box(Modifier.width(laneWidth.dp).fillMaxHeight().clipToBounds()) {
        for (p in programmes) {
            // Only what overlaps the window is drawn, cut to its edges.
            if (p.stop <= from || p.start >= to) continue
            val start = maxOf(p.start, from)
            val stop = minOf(p.stop, to)
            val onAir = p.start <= now && p.stop > now
            val past = p.stop <= now
            key(p.start) {
                Column(
                    Modifier
                        .offset(x = ((start - from) / 60f * pxPerMin).dp)
                        .width(((stop - start) / 60f * pxPerMin).dp)
                        .fillMaxHeight()
                        .padding(end = 2.dp)
                        .clip(Hq.Shapes.control)
                        .background(if (onAir) Hq.Colors.surfaceRaised else Hq.Colors.surface)
                        .then(if (p == expanded) Modifier.border(1.dp, Hq.Colors.accent, Hq.Shapes.control) else Modifier)
                        .hinted(Hints.programme(onAir, past && app.replayable(row.channel, p)))
                        .onPointerEvent(PointerEventType.Enter) { onHover(p) }
                        .onPointerEvent(PointerEventType.Exit) { onHover(null) }
                        .rightClick { at -> menu = p to at }
                        .clickable(onClick = ProgrammeTapAction(onAir, app, row, past, row.channel, p))
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    Txt(p.title, Hq.Type.callout, color = if (past) Hq.Colors.textTertiary else Hq.Colors.textPrimary)
                    Txt(time(p.start), Hq.Type.caption, color = Hq.Colors.textTertiary)
                    if (onAir) Progress(p, Modifier.fillMaxWidth().padding(top = 3.dp))
                }
            }
        }
        menu?.let { (p, at) -> ProgrammeMenu(app, row, p, at) { menu = null } }
    }
}

/** A programme's menu: watch it while on air, from its start when it can be replayed, remind of it ahead, or open its details. */
@Composable
fun ProgrammeMenu(app: AppState, row: AppState.LiveRow, p: SourceProgramme, at: IntOffset, onDismiss: () -> Unit) {
    val now = nowMillis() / 1000
    val channel = row.channel
    // Every item closes the menu before it runs.
    fun done(action: () -> Unit): () -> Unit = { onDismiss(); action() }
    HqMenu(at, onDismiss) {
        MenuHeader(p.title, "${channel.name} · ${time(p.start)}–${time(p.stop)}")
        if (p.start <= now && p.stop > now) MenuItem(w.controls.watch, Icons.Rounded.PlayArrow, onClick = done { app.play(row) })
        if (app.replayable(channel, p)) MenuItem(w.library.playFromTheStart, Icons.Rounded.Replay, onClick = done { app.watchFrom(row, p) })
        if (p.start > now) {
            val on = app.library.hasReminder(channel.id, p.start, row.fp)
            MenuItem(
                if (on) w.library.cancelTheReminder else w.common.remindMe,
                if (on) Icons.Rounded.NotificationsOff else Icons.Rounded.Notifications,
                onClick = done { app.library.setReminder(channel.id, channel.name, p.title, p.start, p.stop, !on, row.fp) },
            )
        }
        MenuItem(w.library.details, Icons.Rounded.Info, onClick = done { app.openProgramme(row, p) })
    }
}
