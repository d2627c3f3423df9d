/*
 * Renders one motorsport session row of a lazy list from the session at the given index. It pairs
 * the session with a matching game and channel and picks an OK action from the session's status
 * and start time. It then draws a ListRow that runs that action on click, shows a hover hint and
 * stores a right-click position. The shared find and sheet states are written by every row, so
 * each row opens its popup only when the stored value points at its own target or session.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.sports.F1Session
import tv.lorvizo.sports.F1Sessions
import tv.lorvizo.sports.F1Weekend
import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.MotorsportSeries
import tv.lorvizo.sports.OkAction
import tv.lorvizo.sports.ResultsRule
import tv.lorvizo.sports.SportsOk

internal class MotorsportItemContent(
    private val items: List<F1Session>,
    private val sports: SportsView,
    private val app: AppState,
    private val now: Long,
    private val weekend: F1Weekend,
    private val season: MotorsportSeries,
    private val results: ResultsRule.State,
    private val opened: MutableState<MotorsportPanel?>,
    private val table: MutableState<SeasonTable?>,
    private val find: MutableState<Pair<FindTarget, IntOffset>?>,
    private val sheet: MutableState<Pair<F1Session, IntOffset>?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val s = items[index]
        // Kept across recompositions until the session or sports view changes; game is null when
        // no carried game matches, which also leaves channel null and reminded false.
        val game = remember(s, sports) { F1Sessions.carrying(s, sports.all, season.name) }
        val channel = game?.let(sports::channel)
        val reminded = game != null && app.hasReminder(game)
        // The status strings "live" and "final" and a start later than now decide the slot, and a
        // non-null channel makes it watchable.
        val raw = SportsOk.forSlot(
            playing = s.status == "live",
            finished = s.status == "final",
            upcoming = s.start > now,
            watchable = channel != null,
            reminded = reminded,
        )
        // Uses the season name when the weekend has no name, and sets the end to start plus 7200.
        val target = remember(s, weekend.name, season.name) {
            FindTarget(
                weekend.name ?: season.name,
                s.broadcasters,
                "${weekend.name ?: season.name} · ${s.label}",
                s.start,
                s.start + 7200,
            )
        }
        // Without a last result the hint offers a find instead of the result.
        val action = if (raw == OkAction.OpenResult && season.last == null) OkAction.FindIt else raw

        Box {
            ListRow(
                false,
                false,
                {
                    // The click runs raw, while only the hover hint uses the adjusted action.
                    motorsportOkAction(
                        raw,
                        app,
                        sports,
                        channel,
                        game,
                        reminded,
                        season,
                        table,
                        opened,
                        results,
                        target,
                        find,
                    )
                },
                Modifier
                    .hoverHint(app, SportsOk.hint(action, channel?.name, sessionName(s)))
                    .rightClick { at -> sheet.value = s to at },
            ) {
                MotorsportSessionRow(s, channel, reminded)
            }
            // Compares by identity with this row's remembered target, so only the row whose
            // instance was stored opens the menu.
            find.value?.takeIf { it.first === target }?.let { (t, at) ->
                FindMenu(app, t, at) { find.value = null }
            }
            // Matches on session id, so one shared sheet state shows in a single row; dismissing
            // clears it for all rows.
            sheet.value?.takeIf { it.first.id == s.id }?.let { (_, at) ->
                SessionMenu(app, season, s, sports, now, at) { sheet.value = null }
            }
        }
    }
}
