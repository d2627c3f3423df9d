/*
 * Renders one sports game as a list row that can open a find menu or a context menu, or play the
 * game's first channel on double click. Three remembered states drive this: the last pointer
 * position, the context-menu offset and the find target. Each popup clears its own state when
 * dismissed.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.screens.compat.onPointerEvent
import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.SportsGame

@Composable
internal fun GameRow(
    app: AppState,
    sports: SportsView,
    game: SportsGame,
    now: Long,
    showLeague: Boolean
) {
    val channels = sports.channels(game)
    // The first channel is treated as the best one; it is null when the game has none, so the
    // double click then does nothing.
    val best = channels.firstOrNull()
    // Set by pointer moves and menu presses; toInt truncates, so (12.7, 30.2) opens the menu at
    // (12, 30).
    var pointerPos by remember { mutableStateOf(Offset.Zero) }
    // A non-null offset shows the context menu at that position, and null hides it.
    var contextMenu by remember { mutableStateOf<IntOffset?>(null) }
    var findMenu by remember { mutableStateOf<FindTarget?>(null) }

    Box {
        findMenu?.let { target ->
            FindMenu(
                app,
                target,
                IntOffset(40, 20),
                { findMenu = null },
            )
        }

        // The first argument is true only when a best channel exists and its id matches the live
        // channel's id.
        ListRow(
            best != null && app.live.channel?.id == best.id,
            false,
            remember(app, sports, game, now) {
                {
                    // The context-menu callback always uses the fixed offset (40, 20), not the
                    // pointer position.
                    runGameOk(
                        app,
                        sports,
                        game,
                        now,
                        { findMenu = it },
                        { contextMenu = IntOffset(40, 20) },
                    )
                }
            },
            Modifier
                .hoverHint(app, gameHint(app, sports, game, now))
                // Track the pointer so the context menu opens where the row was clicked.
                .onPointerEvent(PointerEventType.Move) { pointerPos = it.changes.first().position }
                .menuClick(
                    { pointerPos = it },
                    { contextMenu = IntOffset(pointerPos.x.toInt(), pointerPos.y.toInt()) },
                )
                // A double click fills the screen with the game's channel.
                .onDoubleClick(remember(best, app, sports) {
                    { best?.let { app.playGame(sports, it, true) } }
                }),
        ) {
            GameRowContent(game, now, app, best, channels, showLeague)
        }

        // Placed after the row in the Box, so it draws above it.
        contextMenu?.let { menu ->
            GameMenu(
                app = app,
                sports = sports,
                game = game,
                at = menu,
                onDismiss = { contextMenu = null },
            )
        }
    }
}
