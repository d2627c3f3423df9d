/*
 * Builds the browse-screen overlays from shared live state: BrowseFooter passes the collected
 * paused flag and a row to PlayerBar, while LiveNotice shows the current notice text in a pill and
 * clears it after a delay.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.source.SourceChannel

@Composable
fun BrowseFooter(app: AppState, channel: SourceChannel, modifier: Modifier) {
    val paused by app.live.paused.collectAsState()
    // The row being browsed wins; with none, the channel's live row is shown.
    PlayerBar(app, app.browsingRow ?: app.liveRowOf(channel),
        paused = paused, modifier = modifier, browsed = true)
}

/** Transient live notice, cleared again after five seconds. */
@Composable
internal fun LiveNotice(app: AppState, modifier: Modifier) {
    val notice by app.live.notice.collectAsState()
    // Keyed on the notice, so a new notice restarts the five-second wait, and clearing it re-runs
    // the effect harmlessly.
    LaunchedEffect(notice) {
        if (notice != null) { delay(5_000); app.live.notice.value = null }
    }
    // A null notice draws nothing.
    notice?.let { text ->
        Box(modifier.clip(Hq.Shapes.pill).background(Hq.Colors.glass)
            .padding(horizontal = 12.dp, vertical = 6.dp)) {
            Txt(text, Hq.Type.callout, color = Hq.Colors.textPrimary)
        }
    }
}
