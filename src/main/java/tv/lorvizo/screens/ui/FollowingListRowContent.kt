/*
 * Lays out one followed entry as a 32dp crest, then a weighted column with the name and an
 * optional caption line, then the sport label at the end of the row.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.sports.Countries
import tv.lorvizo.sports.SportsFollow

internal class FollowingListRowContent(app: AppState, follow: SportsFollow, line: String) {
    var app = app
    var follow = follow
    var line = line

    @Composable fun RowScope.invoke() {
        TeamCrest(
            app,
            app.sportsLeagues.logoFor(follow.name) ?: Countries.flag(follow.name),
            follow.name,
            null,
            32.dp,
            sport = follow.sport,
            isLeague = follow.kind == SportsFollow.Kind.League,
        )
        // weight(1f) lets the text column take the leftover width, which pushes the sport label to
        // the row's end.
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Txt(text = follow.name, style = Hq.Type.body)
            if (line.isNotEmpty()) Txt(text = line, style = Hq.Type.caption, color = Hq.Colors.textSecondary)
        }
        // This label is blank when the follow has no sport.
        Txt(text = follow.sport?.label ?: "", style = Hq.Type.caption, color = Hq.Colors.textTertiary)
    }
}
