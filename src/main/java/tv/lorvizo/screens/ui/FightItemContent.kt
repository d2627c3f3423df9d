/*
 * Renders one fight-card row in a lazy list by reading the entry at the given index as a
 * FightBout. It derives a position tag, winner highlighting and a click action from the card and
 * the results setting. For a finished card, a click writes the bout into tape. Otherwise
 * fightsPageSlot supplies the action, channel name and click handler. A right-click always writes
 * the bout into tape, whatever the card state.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import tv.lorvizo.controls.Hint
import tv.lorvizo.sports.FightBout
import tv.lorvizo.sports.FightCard
import tv.lorvizo.sports.FightSegment
import tv.lorvizo.sports.OkAction
import tv.lorvizo.sports.ResultsRule
import tv.lorvizo.sports.SportsOk
import tv.lorvizo.words.w

private class FightItemContent(
    items: List<Any>,
    card: FightCard,
    results: ResultsRule.State,
    app: AppState,
    tape: MutableState<FightBout?>,
    now: Long,
    sports: SportsView,
    find: MutableState<String?>,
) {
    var items = items
    var card = card
    var results = results
    var app = app
    var tape = tape
    var now = now
    var sports = sports
    var find = find
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val f: FightBout = items[index] as FightBout
        // indexOf gives -1 when the bout is not in card.fights, and that falls through to an empty
        // tag.
        val position: Int = card.fights.indexOf(f)
        // Only "main" segment bouts get a tag: position 0 gets the main-event label, position 1
        // the co-main label, and any other position none.
        val tag: String =
            if (f.segment != "main") ""
            else if (position == 0) w.library.mainEventLabel
            else if (position == 1) w.library.coMainLabel else ""
        val showWinner: Boolean = results == ResultsRule.State.Shown
        // Marks a fighter as winner only while results may be shown.
        val won: (String) -> Boolean = remember(showWinner, f) { { name -> showWinner && listOf(f.a.name, f.b.name).getOrNull((f.winner ?: 0) - 1) == name } }
        val seg: FightSegment? = card.segments.firstOrNull { it.type == f.segment }
        // The same Triple shape covers both cases, so ListRow and the hover hint read one action,
        // channel name and handler.
        val (action: OkAction, channelName: String?, run: () -> Unit) =
            if (card.isOver) Triple<OkAction, String?, () -> Unit>(
                OkAction.OpenResult, null, remember(f) { { tape.value = f } })
            else fightsPageSlot(app, now, sports, find, card, seg)
        ListRow(
            false,
            false,
            run,
            Modifier
                .hoverHint(
                    app,
                    if (card.isOver) Hint(w.library.fighterDetails, w.controls.more)
                    else SportsOk.hint(action, channelName, seg?.let { segmentName(it.type) }),
                )
                .rightClick { tape.value = f },
        ) {
            if (tag.isNotEmpty()) Txt(text = tag, style = Hq.Type.caption, color = Hq.Colors.textSecondary)
            Txt(
                text = f.a.name,
                style = Hq.Type.body,
                color = if (won(f.a.name)) Color.Unspecified else Hq.Colors.textTertiary,
            )
            Txt(
                text = f.b.name,
                style = Hq.Type.body,
                color = if (won(f.b.name)) Color.Unspecified else Hq.Colors.textTertiary,
            )
        }
    }
}
