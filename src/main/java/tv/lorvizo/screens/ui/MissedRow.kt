/*
 * Lays out a missed game as one row in a RowScope: a fixed-width start time, crests, a flexible
 * title and details column, an optional score and a play icon. The file also holds three small
 * private lookup helpers that return null or zero when a key is absent.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.CopyIndex
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.MissedGame
import tv.lorvizo.sports.SportsChannel
import tv.lorvizo.words.w

/**
 * Yields null when `of` finds nothing for the channel's key.
 */
private fun CopyIndex.copyKeyOf(channel: SportsChannel): String? = of(channel.key)?.key

private fun picksFor(picks: Map<String, String>, key: String): String? = picks[key]

/**
 * A key missing from the archive counts as zero.
 */
private fun archivedCount(archive: Map<String, Int>, key: String): Int = archive[key] ?: 0

/** One missed game: start time, crests, title, league, channel, catch-up end, score and a play icon. */
@Composable
internal fun RowScope.missedRow(missed: MissedGame, app: AppState, channel: SourceChannel?) {
    // The fixed width keeps the time column aligned from row to row.
    Txt(dayAndTime(missed.game.start), style = Hq.Type.callout, modifier = Modifier.width(110.dp), color = Hq.Colors.textSecondary)
    Crests(app, missed.game, Modifier.padding(end = 8.dp))
    // Weight 1f takes the leftover width, so the score and icon stay at the row's end.
    Column(Modifier.weight(1f)) {
        Txt(missed.game.title, style = Hq.Type.body, maxLines = 2)
        // listOfNotNull drops a missing league or channel, so separators only join the parts that
        // exist.
        Txt(
            listOfNotNull(
                missed.game.leagueLabel,
                channel?.name,
                w.library.catchUpUntil(dayAndTime(missed.until)),
            ).joinToString("  ·  "),
            style = Hq.Type.caption,
        )
    }
    // With no score, no score text is drawn.
    missed.game.score?.let {
        Txt(it, style = Hq.Type.headline, modifier = Modifier.padding(start = 8.dp))
    }
    Icon(Icons.Rounded.PlayArrow, w.library.playFromTheStart, Modifier.size(20.dp), tint = Hq.Colors.textSecondary)
}
