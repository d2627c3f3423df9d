package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.words.W

/** A short-lived note shown after an automatic freeze recovery. Shown for ~4 s; gated by the
 *  `freezeNote` setting. Watches the recovery log size (the signal), not the pref; the pref is
 *  checked again inside the `LaunchedEffect` before the note is scheduled.
 */
@Composable
internal fun FreezeNote(app: AppState, modifier: Modifier) {
    val fixes by app.live.recoveries.collectAsState()
    var shown by remember { mutableStateOf<Long?>(null) }
    // Keyed on the log size, so each appended recovery cancels the running timer and restarts the
    // 4 s window with the newest entry.
    LaunchedEffect(fixes.size) {
        val latest = fixes.lastOrNull() ?: return@LaunchedEffect
        // Read only when the effect starts, so turning the setting off leaves an already visible
        // note up until its timer ends.
        if (!app.prefs.freezeNote) return@LaunchedEffect   // note disabled in settings
        shown = latest
        delay(4_000)
        shown = null
    }
    val at = shown ?: return
    Box(
        modifier
            .clip(Hq.Shapes.pill)
            .background(Hq.Colors.glass)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Rounds half up when dividing by 1000: 1499 gives 1, 1500 gives 2.
        Txt(W.player.freezeFixed((at + 500) / 1000), Hq.Type.caption, color = Hq.Colors.textPrimary)
    }
}
