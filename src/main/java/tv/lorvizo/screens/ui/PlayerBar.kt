package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.clockText
import tv.lorvizo.screens.compat.dayAndTimeText
import tv.lorvizo.screens.compat.format
import tv.lorvizo.screens.compat.onPointerEvent
import tv.lorvizo.words.w

/** Display words for a reconnect reason. Reasons not known here are shown
 * as they are, cut before any " (" detail. */
internal fun shownReason(reason: String): String = when {
    reason.startsWith("picture froze") -> w.player.reasonPictureFroze
    reason.startsWith("stream stalled") -> w.player.reasonStreamStalled
    reason.startsWith("no picture after") -> w.player.reasonNoPicture(20)
    reason.startsWith("nothing arrived in") -> w.player.reasonNothingArrived(6)
    reason == "catch-up unavailable" -> w.player.reasonCatchUpUnavailable
    reason == "couldn't get a link" -> w.player.reasonNoLink
    reason == "stream ended" -> w.player.reasonStreamEnded
    // Keeps the detail after the prefix, minus any " (" suffix.
    reason.startsWith("player error") -> w.player.reasonPlayerError +
        reason.removePrefix("player error").substringBefore(" (")
    else -> reason.substringBefore(" (")
}

fun time(seconds: Long): String = clockText(seconds)

/** The clock for today, the weekday and clock within the week, else the date and clock. */
fun dayAndTime(seconds: Long): String = dayAndTimeText(seconds, nowMillis() / 1000)

/** Behind-live time, hour-aware: "7:24", or "1:01:24" past an hour. */
internal fun behindText(seconds: Long): String {
    // Negative input shows as "0:00"; 3684 gives 1 hour, 1 minute, 24 seconds, "1:01:24".
    val s = seconds.coerceAtLeast(0)
    return if (s >= 3600)
        "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    else
        "%d:%02d".format(s / 60, s % 60)
}

/** The player's transport bar, drawn over a dark gradient. `browsed` adds an
 * accent ring and keeps the bar on the live clock. */
@Composable
internal fun PlayerBar(
    app: AppState,
    row: AppState.LiveRow,
    paused: Boolean,
    modifier: Modifier,
    browsed: Boolean = false,
) {
    val channel = row.channel
    val guide by row.catalog.guide.collectAsState()
    // Seconds position behind live, or null at the live edge.
    val behind by app.live.behind.collectAsState()
    // Wall clock in seconds, ticked once a second.
    var nowS by remember { mutableLongStateOf(nowMillis() / 1000) }
    // Keyed on Unit, so the ticker starts once and stops only when the bar leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(1000); nowS = nowMillis() / 1000 } }
    // A browsed bar always follows the wall clock; otherwise it shows the behind-live position,
    // falling back to now at the live edge.
    val position = if (browsed) nowS else behind ?: nowS
    val live = browsed || behind == null
    // Keyed on position / 30, so the guide lookup reruns at most once per 30-second step, or when
    // the guide or row changes, rather than on every one-second tick.
    val (on, next) = remember(guide, row.key, position / 30) { row.catalog.nowNext(channel.id, position) }
    // Without a current programme, the bar spans an hour around the position.
    val windowStart = on?.start ?: (position - 30 * 60)
    val windowEnd = on?.stop ?: (position + 30 * 60)
    // At least 1 second, so a programme with equal or reversed start and stop never gives a zero
    // or negative span.
    val span = (windowEnd - windowStart).coerceAtLeast(1).toFloat()
    BoxWithConstraints(modifier
        .fillMaxWidth()
        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB3000000), Color(0xE6000000))))
        .then(if (browsed) Modifier.border(1.dp, Hq.Colors.accent, Hq.Shapes.panel) else Modifier)
        .onPointerEvent(PointerEventType.Enter) { app.watchingHover = true; app.watchingPointerMoved() }
        .onPointerEvent(PointerEventType.Exit) { app.watchingHover = false }
        .padding(start = 16.dp, top = 36.dp, end = 12.dp, bottom = 12.dp),
    ) {
        barContent(
            on, position, windowStart, span, app, paused, browsed, channel,
            live, row, nowS, next, windowEnd, this,
        )
    }
}
