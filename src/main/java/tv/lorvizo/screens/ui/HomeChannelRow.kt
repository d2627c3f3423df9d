/*
 * Renders one home channel row body: a logo-and-name row, a column with the current programme
 * title and its progress bar, and optionally the playlist name. The three parts are emitted
 * straight into the caller's layout scope with no wrapper, so the caller's scope decides how they
 * are arranged.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.w

/**
 * Home channel row body (name/logo, current programme + progress, playlist name when there are several sources).
 */
@Composable
internal fun HomeChannelRow(starterSources: List<Pair<PlaylistEntry, Catalog>>, ref: HomeOwnChannel, channel: SourceChannel, programme: SourceProgramme?) {
        Row {
            ChannelLogo(channel, 26.dp)
            Txt("  " + channel.name, Hq.Type.caption, maxLines = 2)
        }
        Column {
            // With a null programme, the no-guide text takes the title's place and the spacer and
            // progress bar are skipped.
            Txt(programme?.title ?: w.common.noGuideInformation, Hq.Type.callout, color = Hq.Colors.textPrimary)
            if (programme != null) {
                Spacer(Modifier.height(4.dp))
                Progress(programme, Modifier.fillMaxWidth())
            }
        }
        // The playlist name appears only when starterSources holds two or more entries; with zero
        // or one, it is left out.
        if (starterSources.size > 1) Txt(ref.playlist.name, Hq.Type.caption, maxLines = 1)
}
