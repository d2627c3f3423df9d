/*
 * Handles a tap on a live-guide programme by choosing one app action from its state.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

// Live-guide programme click dispatcher: routes to play, replay, or open by context.
internal class ProgrammeTapAction(
    private val onAir: Boolean,
    private val app: AppState,
    private val row: AppState.LiveRow,
    private val past: Boolean,
    private val channel: SourceChannel,
    private val p: SourceProgramme,
) : () -> Unit {
    override fun invoke() {
        // Checks run in order, so onAir wins even if past is also set; a past programme that
        // cannot be replayed falls through to openProgramme.
        when {
            onAir -> app.play(row)
            past && app.replayable(channel, p) -> app.watchFrom(row, p)
            else -> app.openProgramme(row, p)
        }
    }
}
