/*
 * The OK-press handler for a motorsport cell. The action it is built with picks one outcome: start
 * playback, flip a reminder, show results, or set the find popup. Results and find outcomes write
 * to shared states: the find target with its offset, an opened flag, or a table name.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import kotlin.Pair
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.MotorsportSeries
import tv.lorvizo.sports.OkAction
import tv.lorvizo.sports.ResultsRule
import tv.lorvizo.sports.SportsGame

internal class MotorsportCellAction(
    private val action: OkAction,
    private val app: AppState,
    private val sports: SportsView,
    private val channel: SourceChannel?,
    private val game: SportsGame?,
    private val reminded: Boolean,
    private val season: MotorsportSeries,
    private val results: ResultsRule.State,
    private val target: FindTarget,
    private val findDelegate: MutableState<Pair<FindTarget, IntOffset>?>,
    private val openedDelegate: MutableState<Boolean>,
    private val tableDelegate: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        when (action) {
            // Throws if channel is null, so Watch needs a channel.
            OkAction.Watch -> app.playGame(sports, channel!!)
            OkAction.Remind, OkAction.CancelReminder ->
                remind(app, sports, game!!, !reminded)
            OkAction.OpenResult ->
                // Without a last round or with results switched off, fall back to the find popup.
                if (season.last != null && results != ResultsRule.State.Off) {
                    // Hidden results set the opened flag. Any other state that is not Off sets the
                    // table to "result".
                    if (results == ResultsRule.State.Hidden) {
                        openedDelegate.value = true
                    } else {
                        tableDelegate.value = "result"
                    }
                } else {
                    findDelegate.value = target to IntOffset(40, 20)
                }
            else -> findDelegate.value = target to IntOffset(40, 20)
        }
    }
}
