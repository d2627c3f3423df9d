package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hints
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.w

/**
 * One search result: [channel]'s logo, [title] over [subtitle] and, when several playlists are
 * searched, a dot in [entry]'s colour ([colourIndex]). OK or a click runs [onClickAction]; on the
 * result already playing ([playingResult]) it runs [onClick] instead, which fills the screen, so a
 * second click goes full screen. A hit with no [onClick] (a [programme] to open) says Open.
 */
@Composable
internal fun SearchRow(
    app: AppState,
    entry: PlaylistEntry,
    channel: SourceChannel,
    title: String,
    subtitle: String,
    colourIndex: Int? = null,
    playingResult: Boolean = false,
    programme: SourceProgramme? = null,
    onClick: (() -> Unit)? = null,
    onClickAction: () -> Unit,
) {
    val fill = onClick?.takeIf { playingResult }
    ListRow(
        selected = playingResult,
        onClick = fill ?: onClickAction,
        secondary = if (onClick == null) w.controls.open else Hints.channel(fill != null, menu = false).ok,
    ) {
        ChannelLogo(channel, 24.dp)
        Column(Modifier.weight(1f)) {
            Txt(title, Hq.Type.body)
            Txt(subtitle, Hq.Type.callout, color = Hq.Colors.textSecondary)
        }
        if (colourIndex != null) {
            Box(Modifier.size(10.dp).clip(Hq.Shapes.pill).background(playlistColour(colourIndex)))
        }
    }
}
