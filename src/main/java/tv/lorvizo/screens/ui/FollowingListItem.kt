/*
 * Builds one row of a lazy list of followed teams. For the item at the given index, it looks up
 * the next game and decides whether that game can be watched now. It then composes a one-line
 * status and wires up the row's OK action and hover hint. The open-follow state is shared: the row
 * counts as focused when that state's key matches the item's key, and the state is passed on to
 * the play action.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import tv.lorvizo.sports.AirState
import tv.lorvizo.sports.OkAction
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.SportsOk
import tv.lorvizo.words.W

internal class FollowingListItem(
    private val items: List<SportsFollow>,
    private val sports: SportsView,
    private val now: Long,
    private val app: AppState,
    private val openDelegate: MutableState<tv.lorvizo.sports.SportsFollow?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int
    ) {
        val f = items[p2]
        // firstOrNull leaves next null when nothing is upcoming.
        val next = SportsOk.upcoming(f, sports.all, now, 1).firstOrNull()
        val channel = next?.let(sports::channel)
        // Only a game that is on air with a known channel can be watched straight away.
        val playing = next != null &&
                next.airState(now).let { it == AirState.Live || it == AirState.OnNow } &&
                channel != null
        // The line is empty with no game. A game that is on shows its score, or bullets when the
        // score is null. Other games show "on now" or the day and time, plus the title and, when
        // known, the channel name.
        val line = when {
            next == null -> ""
            next.isOn(now) -> W.library.liveNowScore(next.score ?: "••")
            next.airState(now) == AirState.OnNow ->
                "${W.library.onNow} · ${next.title}${
                    channel?.let { " · ${it.name}" } ?: ""}"
            else -> "${dayAndTime(next.start)} · ${next.title}${
                channel?.let { " · ${it.name}" } ?: ""}"
        }
        val atFocus = openDelegate.value?.key == f.key
        // Keyed on these values, so the action is rebuilt only when one of them changes.
        val onOk = remember(playing, app, sports, channel, f) {
            FollowingListPlayAction(playing, app, sports, channel, f, openDelegate)
        }
        ListRow(atFocus, false, onOk, Modifier.hoverHint(
            app,
            if (playing) SportsOk.hint(OkAction.Watch, channel!!.name)
            else SportsOk.hint(OkAction.OpenTeam, null),
        )) {
            with(FollowingListRowContent(app, f, line)) { invoke() }
        }
    }
}
