package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.sports.SportsLogos
import tv.lorvizo.words.w

/** Crest image for a logo path; draws nothing until the logo has loaded. */
@Composable
fun Crest(app: AppState, path: String?, size: Dp, modifier: Modifier = Modifier) {
    val url = remember(path) { SportsLogos.url(app.account.base, path) } ?: return
    val bmp = rememberLogo(url)
    if (bmp != null) {
        CrestPicture(bmp, url, size, modifier)
    }
}

/** Both side crests of a two-sided game, or the league logo otherwise. */
@Composable
fun Crests(app: AppState, game: SportsGame, modifier: Modifier = Modifier, size: Dp = 26.dp) {
    val sides = game.sides
    // Team crests need exactly two sides plus either a feed event or at least one side logo; any
    // other game falls back to the league logo, and draws nothing if that is null too.
    if (sides.size == 2 && (game.feedEvent != null || game.logos.any { it != null })) {
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Logos and abbreviations are matched to sides by index, and getOrNull passes null
            // when either list is shorter.
            sides.forEachIndexed { i, n ->
                TeamCrest(app, game.logos.getOrNull(i), n, game.abbrs.getOrNull(i),
                    size = size, sport = game.sport)
            }
        }
    } else {
        game.leagueLogo?.let { Crest(app, it, size = size, modifier = modifier) }
    }
}

/**
 * Context menu for one game at [at]: the game menu of this build (reminders, channels, scores,
 * follows); every action closes the menu after running.
 */
@Composable
fun GameMenu(app: AppState, sports: SportsView, game: SportsGame, at: IntOffset, onDismiss: () -> Unit) =
    GameMenu(game, nowMillis() / 1000, sports, app, app.library.sportsFollows(), onDismiss, at)

fun sportsCount(app: AppState): String =
    app.sports().board.games.size.let { w.library.gamesCount(it) }
