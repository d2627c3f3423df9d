/*
 * Draws a fixed-height card for one channel of a playlist entry, showing its logo and name, and
 * tints its background and hint while that entry and channel pair is playing. A tap plays the
 * channel; a double tap makes the same call with an extra true flag. If a results list is given,
 * both gestures play from that list at this card's position instead.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hints
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

@Composable
internal fun HubChannelCard(
    app: AppState,
    entry: PlaylistEntry,
    c: SourceChannel,
    results: List<Pair<PlaylistEntry, SourceChannel>>? = null,
    width: Dp = 240.dp,
) {
    // A pair matches only if both the entry id and channel id are equal, so the third pair gives
    // 2; a null list or no match gives -1.
    val at = results?.indexOfFirst { it.first.id == entry.id && it.second.id == c.id } ?: -1
    Row(
        Modifier
            .width(width)
            .height(68.dp)
            .hinted(Hints.channel(app.playingResult(entry, c), false))
            .clip(Hq.Shapes.card)
            .background(if (app.playingResult(entry, c)) Hq.Colors.accent.copy(0.35f) else Hq.Colors.surface)
            .then(if (results == null)
                Modifier.combinedClickable(
                    onClick = { app.playHubChannel(entry, c) },
                    onDoubleClick = { app.playHubChannel(entry, c, true) })
            else
                Modifier.combinedClickable(
                    onClick = { app.playFromResults(Page.Adult, results, at) },
                    onDoubleClick = { app.playFromResults(Page.Adult, results, at, true) }))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChannelLogo(c, 36.dp)
        // weight(1f) gives the name all the width left after the logo and spacing.
        Txt(c.name, Hq.Type.headline, Modifier.weight(1f), maxLines = 2)
    }
}
