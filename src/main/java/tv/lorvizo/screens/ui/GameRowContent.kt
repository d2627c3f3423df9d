/*
 * Lays out the inside of a sports game's list row and builds the menu item that toggles its
 * reminder. GameRowContent runs inside a RowScope and places, in order, a fixed-width time cell,
 * the crests, a weighted column with the title and a joined details line, and then the score or a
 * hidden-score mark. gameMenuItem reads the reminder state once per composition and derives its
 * label, icon and action from that state.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.GameStatus
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.words.w

/** Content of a game's list row: time, crests, title with details line, and score. */
@Composable
internal fun RowScope.GameRowContent(game: SportsGame, now: Long, app: AppState, first: SourceChannel?,
                                    channels: List<SourceChannel>, showLeague: Boolean) {
    // The fixed 78dp width lines up titles across rows, and the accent color marks games that isOn
    // reports as on at now.
    Txt(sportsWhen(game, now), Hq.Type.callout, Modifier.width(78.dp),
        if (game.isOn(now)) Hq.Colors.accent else Hq.Colors.textSecondary)
    Crests(app, game, Modifier.padding(end = 8.dp))
    // weight(1f) gives the column the space left after the time, crests and score, so a long title
    // wraps instead of pushing the score out.
    Column(Modifier.weight(1f)) {
        Txt(game.title, Hq.Type.body, maxLines = 2)
        // Only the parts that apply are joined into one details line.
        val line = listOfNotNull(
            if (showLeague) game.leagueLabel else null,
            game.statusLine(now)?.takeIf { !game.justLive(now) && game.score == null },
            game.clock.takeIf { game.score != null && game.status != GameStatus.Final },
            w.library.gameFinal.takeIf { game.score != null && game.status == GameStatus.Final },
            first?.name,
            w.library.channelsCount(channels.size).takeIf { channels.size > 1 },
        ).joinToString("  \u00b7  ")
        // With no applicable parts the join gives an empty string, so no caption is drawn; for
        // example, a Final game with a score, no league, no first channel and one channel yields
        // only the gameFinal text.
        if (line.isNotEmpty()) {
            Txt(line, Hq.Type.caption)
        }
    }
    // A present score takes precedence over the hidden mark, and when neither applies nothing is
    // drawn at the end.
    if (game.score != null) {
        Txt(game.score!!, Hq.Type.headline, Modifier.padding(start = 8.dp))
    } else if (game.scoreHidden) {
        HiddenScoreMark(Modifier.padding(start = 8.dp))
    }
}

/** A game's menu item that turns its reminder on or off. */
@Composable
private fun gameMenuItem(app: AppState, game: SportsGame,
                         sports: SportsView, onDismiss: () -> Unit) {
    val has = hasReminder(app, game)
    // remember is keyed on has, so the toggle lambda is rebuilt after the reminder flips and
    // always passes the opposite of the current state.
    MenuItem(
        if (has) w.library.cancelTheReminder else w.common.remindMe,
        if (has) Icons.Rounded.NotificationsOff else Icons.Rounded.Notifications,
        action = gameMenuDone(onDismiss, remember(app, sports, game, has) {
            { remind(app, sports, game, !has) }
        }),
    )
}
