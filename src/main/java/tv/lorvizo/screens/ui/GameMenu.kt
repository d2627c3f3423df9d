/*
 * Builds the pop-up menu for one sports game: a header line, then items for reminders, watching on
 * each channel, revealing the score, nudging the stream delay, turning all scores on or off,
 * following teams or the league, and reminders for matching follows. Reads come from the game, the
 * SportsView, AppState and the follow list; writes go back through AppState and its library. Each
 * click passes through done, so the menu closes first.
 */
package tv.lorvizo.screens.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.sports.ScoreMode
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.sports.SportsOk
import tv.lorvizo.words.W

@Composable
fun GameMenu(
    game: SportsGame,
    now: Long,
    sports: SportsView,
    app: AppState,
    follows: List<SportsFollow>,
    onDismiss: () -> Unit,
    at: IntOffset = IntOffset.Zero,
) {
    // Every menu action closes the menu before it runs.
    fun done(action: () -> Unit): () -> Unit = {
        onDismiss()
        action()
    }

    HqMenu(at, onDismiss) {
        // listOfNotNull drops absent parts and the rest are joined with a spaced middle dot, so
        // league, time and score give "league · time · score". The status line appears only when
        // the game is not just live and has no score.
        MenuHeader(
            game.title,
            listOfNotNull(
                game.leagueLabel,
                sportsWhen(game, now),
                game.score,
                game.statusLine(now)?.takeIf { !game.justLive(now) && game.score == null },
                W.library.scoreHidden.takeIf { game.scoreHidden },
            ).joinToString("  \u00b7  ")
        )

        // The first reminder item needs a future start and a channel that carries the game.
        val upcoming = game.start > now && sports.channel(game) != null
        val remindItem = @Composable {
            if (hasReminder(app, game)) {
                MenuItem(W.library.cancelTheReminder, Icons.Rounded.NotificationsOff, onClick = done {
                    remind(app, sports, game, false)
                })
            } else {
                MenuItem(W.library.remindMe, Icons.Rounded.Notifications, onClick = done {
                    remind(app, sports, game, true)
                })
            }
        }
        // remindItem is only a composable lambda, so nothing is drawn unless upcoming is true.
        if (upcoming) remindItem()

        // No channel carries the game yet: a reminder can still be set for its start.
        if (sports.channel(game) == null && game.start > now) {
            MenuItem(
                if (hasReminder(app, game)) W.library.cancelTheReminder else W.library.remindAnyway,
                Icons.Rounded.Notifications,
                onClick = done(remember(app, game) { { remindAnyway(app, SportsOk.findTarget(game)) } })
            )
        }

        // When the pairing is guessed, each channel label comes from SportsOk.channelLabel rather
        // than the plain "watch on" text.
        val guess = SportsOk.guessed(game)
        sports.channels(game).forEach { c ->
            MenuItem(
                if (guess) SportsOk.channelLabel(game, c.name, true) else W.library.watchOn(c.name),
                Icons.Rounded.PlayArrow,
                onClick = done(remember(app, sports, c) { { app.playGame(sports, c) } })
            )
        }

        // The toggle also shows once a score has been revealed, so a revealed score can be hidden
        // again.
        if (game.scoreHidden || app.sportsRevealed.contains(game.key)) {
            val shown = app.sportsRevealed.contains(game.key)
            MenuItem(
                if (shown) W.library.hideScore else W.library.showScore,
                Icons.Rounded.Visibility,
                onClick = done(remember(app, shown, game) {
                    {
                        // sportsRevealed is replaced by a new set with the game key added or
                        // removed, not changed in place.
                        app.sportsRevealed =
                            if (shown) app.sportsRevealed - game.key else app.sportsRevealed + game.key
                    }
                })
            )
        }

        val timed = sports.channel(game)?.id
        val prefs = app.sportsPrefs()
        // Delay items need a channel id, a feed event and scores not set to Off.
        if (timed != null && game.feedEvent != null && prefs.scores != ScoreMode.Off) {
            val d = prefs.delayFor(timed)
            // d is the current delay for that channel; each click saves prefs nudged by +15 here
            // or -15 below.
            MenuItem(
                W.library.laterBy + " \u00b7 " + W.library.streamDelayValue(d),
                Icons.Rounded.Add,
                onClick = done(remember(app, prefs, timed) { { app.saveSportsPrefs(prefs.nudged(timed, 15)) } })
            )
            MenuItem(
                W.library.soonerBy + " \u00b7 " + W.library.streamDelayValue(d),
                Icons.Rounded.Remove,
                onClick = done(remember(app, prefs, timed) { { app.saveSportsPrefs(prefs.nudged(timed, -15)) } })
            )
        }

        // Scores off keeps every score from view until it is shown game by game.
        val off = prefs.scores == ScoreMode.Off
        MenuItem(
            if (off) W.library.showAllScores else W.library.hideAllScores,
            if (off) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
            onClick = done { app.saveSportsPrefs(prefs.copy(scores = if (off) ScoreMode.On else ScoreMode.Off)) },
        )

        // One follow per side plus the league if there is one, so two sides and a league give
        // three items.
        val wanted = game.sides.map { SportsFollow.team(it, game) } +
            listOfNotNull(game.league?.let { SportsFollow.league(it) })
        wanted.forEach { f ->
            val on = follows.any { it.key == f.key }
            MenuItem(
                if (on) W.library.stopFollowingTeam(f.name) else W.library.followTeam(f.name),
                if (on) Icons.Rounded.StarOutline else Icons.Rounded.Star,
                onClick = done(remember(app, f, on) { { app.library.followSports(f, !on) } })
            )
        }

        val mine = follows.filter { it.matches(game) }
        if (mine.isNotEmpty()) {
            // remind is true only when every matching follow already reminds, so a mix of states
            // offers "remind me" and turns it on for all.
            val remind = mine.all { it.remind }
            val names = W.library.namesAnd(mine.map { it.name })
            MenuItem(
                if (remind) W.library.stopRemindersFor(names) else W.library.remindMeBefore(names),
                if (remind) Icons.Rounded.NotificationsOff else Icons.Rounded.Notifications,
                onClick = done(remember(mine, app, remind) {
                    {
                        // followSports is passed true so each follow stays in place while its
                        // remind flag flips.
                        mine.forEach { app.library.followSports(it.copy(remind = !remind), true) }
                    }
                })
            )
        }
    }
}
