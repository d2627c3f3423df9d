/*
 * Draws one live-guide programme row: a fixed-width start time, a weighted title column, then
 * optional replay and reminder icons. Past programmes get dimmer time text, and their title dims
 * only when the app cannot replay them. A progress bar appears under the title only while the
 * programme is on air.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.ui.Hq.Colors
import tv.lorvizo.screens.ui.Hq.Type
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

// Live-guide programme row content: on-air/replay/reminder state.
internal class ProgrammeRowContent(
    private val p: SourceProgramme,
    private val past: Boolean,
    private val app: AppState,
    private val channel: SourceChannel,
    private val row: AppState.LiveRow,
    private val onAir: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Txt(
            time(p.start),
            Type.number,
            Modifier.width(52.dp),
            if (past) Colors.textTertiary else Colors.textSecondary
        )
        // Weight 1f gives the title column all width left after the 52 dp time, which pushes the
        // icons to the row's end; weight is only available in RowScope, hence with(scope).
        Column(
            with(scope) { Modifier.weight(1f) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Txt(
                p.title, Type.body,
                color = when {
                    // Only a past programme that cannot be replayed gets tertiary text; replayable
                    // past titles and upcoming titles stay primary.
                    past && !app.replayable(channel, p) -> Colors.textTertiary
                    else -> Colors.textPrimary
                }
            )
            if (onAir) {
                Spacer(Modifier.height(3.dp))
                Progress(p, Modifier.fillMaxWidth(0.6f))
            }
        }
        // The replay icon uses the same past-and-replayable test as the title colour, so a dimmed
        // title never shows it.
        if (past && app.replayable(channel, p)) {
            Icon(
                Icons.Rounded.Replay, 14.dp, Colors.textTertiary
            )
        }
        // The reminder check uses channel id, start time and row.fp, and ignores past and onAir.
        if (app.library.hasReminder(channel.id, p.start, row.fp)) {
            Icon(
                Icons.Rounded.Notifications, 14.dp, Colors.accent
            )
        }
    }

}
