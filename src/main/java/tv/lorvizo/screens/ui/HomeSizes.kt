package tv.lorvizo.screens.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.source.StandIn
import tv.lorvizo.source.VodItem
import tv.lorvizo.words.W

val SHOWCASE_HEIGHT = 420.dp
val SHOWCASE_COMPACT = 300.dp
val POSTER = 166.dp

// Start label for a time in epoch seconds: on now, in minutes within the
// hour, in hours within six hours, otherwise just "coming up".
fun whenItStarts(start: Long, now: Long = nowMillis() / 1_000): String = when {
    // A start equal to the current second already counts as on now.
    start <= now -> W.common.onNow
    // Rounds up to whole minutes, so any future start under an hour reads at least one minute: 61
    // seconds away gives (61 + 59) / 60 = 2.
    start - now < 3_600 -> W.home.inMinutes((start - now + 59) / 60)
    // Rounds to the nearest hour, with the half hour rounding down: 5400 s gives 7199 / 3600 = 1,
    // and 5401 s gives 2. Results stay within 1 to 6.
    start - now < 21_600 -> W.home.inHours((start - now + 1_799) / 3_600)
    else -> W.common.comingUp
}

// The showcase shrinks when the stand-in art decides the item is compact.
fun heroHeight(item: VodItem): Dp =
    if (StandIn.heroCompact(item.backdrop, item.description)) SHOWCASE_COMPACT else SHOWCASE_HEIGHT
