/*
 * Renders the overlay that sits over the player for each live session status. While tuning or
 * recovering it shows a loading mark and a caption, and when idle it asks the viewer to choose a
 * channel. A failure gets its message with action buttons, and a WatchingQuestion is also raised
 * with one action and a dismiss callback. Both the question and the failure column depend on the
 * shared dismissed flag and on the watching layer not showing Options, so dismissing or opening
 * Options hides them together. The Playing status draws nothing.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.connections.Connections
import tv.lorvizo.controls.Watching
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.words.w

@Composable
internal fun StatusOverlay(status: LiveSession.Status, app: AppState, modifier: Modifier) {
    val watching = app.watchingSession
    // A dismissal holds only for the current status and watching session.
    var dismissed by remember(status, watching) { mutableStateOf(false) }
    (status as? LiveSession.Status.Failed)?.let { failed ->
        if (!dismissed && app.watchingLayer != Watching.Showing.Options) {
            // The flag is read once so that the label below and the remembered action agree on
            // which choice is offered.
            val mayTakeOver = failed.takeOver
            WatchingQuestion(
                app,
                failed,
                when {
                    // Take-over is tested before refused, so a failure that has both flags offers
                    // only take-over. This is the same precedence the buttons further down use.
                    mayTakeOver -> Connections.TAKE_OVER
                    failed.refused -> w.player.checkThisPlaylist
                    else -> w.common.tryAgain
                },
                remember(failed, app) {
                    {
                        // This lambda is remembered per failure and app, so recompositions reuse
                        // it until the status object changes. Its branches mirror the label choice
                        // above.
                        when {
                            mayTakeOver -> app.live.takeOver()
                            // When playingEntry returns null, this action does nothing.
                            failed.refused -> app.playingEntry()?.let { entry ->
                                app.checkOnOpen = true
                                app.editingPlaylist = entry.id
                            }
                            else -> app.play(failed.channel, sourceCatalog = app.playingCatalog())
                        }
                    }
                },
                { dismissed = true },
            )
        }
    }
    // Failed is handled here as well as above. The question and the column check the same
    // condition, so they appear and disappear together.
    when (status) {
        is LiveSession.Status.Tuning, is LiveSession.Status.Recovering -> {
            Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                LoadingMark(44.dp)
                Spacer(Modifier.height(12.dp))
                // The inner when is an expression, so it needs an else. That branch can't be
                // reached because the outer branch admits only Tuning and Recovering.
                Txt(
                    when (status) {
                        is LiveSession.Status.Tuning -> w.player.tuning
                        is LiveSession.Status.Recovering -> w.player.restarting(shownReason(status.reason))
                        else -> ""
                    },
                    Hq.Type.body,
                    color = Hq.Colors.textSecondary,
                )
            }
        }
        is LiveSession.Status.Failed -> {
            // The dismissed flag resets when status or the watching session changes, so a new
            // failure shows again.
            if (!dismissed && app.watchingLayer != Watching.Showing.Options) Column(
                modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Txt(status.message, Hq.Type.headline, maxLines = 3)
                Spacer(Modifier.height(14.dp))
                // Take-over offers taking the stream or going back; a refused playlist offers
                // checking it or retrying; any other failure offers a retry.
                if (status.takeOver) {
                    // Take-over is the primary button and back is secondary.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PillButton(
                            Connections.TAKE_OVER,
                            remember(app) { { app.live.takeOver() } },
                        )
                        PillButton(
                            w.common.back,
                            remember(app) { { app.back() } },
                            primary = false,
                        )
                    }
                } else if (status.refused) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This branch, like the matching WatchingQuestion action, only opens the
                        // playing entry's playlist for editing with checkOnOpen set. When no entry
                        // is playing, it does nothing.
                        PillButton(
                            w.player.checkThisPlaylist,
                            remember(app) {
                                {
                                    app.playingEntry()?.let { entry ->
                                        app.checkOnOpen = true
                                        app.editingPlaylist = entry.id
                                    }
                                }
                            },
                        )
                        // Keyed on status, so the retry replays the channel of the current failure
                        // with the catalog that was playing.
                        PillButton(
                            w.common.tryAgain,
                            remember(app, status) {
                                { app.play(status.channel, sourceCatalog = app.playingCatalog()) }
                            },
                            primary = false,
                        )
                    }
                } else {
                    PillButton(
                        w.common.tryAgain,
                        remember(app, status) {
                            { app.play(status.channel, sourceCatalog = app.playingCatalog()) }
                        },
                    )
                }
                // Every visible failure column ends with this, whichever buttons were shown.
                FamilyHelpFailure(app)
            }
        }
        // Idle is matched by equality rather than by type, since it is compared as a single value.
        LiveSession.Status.Idle -> Txt(
            w.live.chooseAChannel, Hq.Type.body,
            modifier, Hq.Colors.textTertiary,
        )
        is LiveSession.Status.Playing -> Unit
    }
}
