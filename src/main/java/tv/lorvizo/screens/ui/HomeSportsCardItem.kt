/*
 * Draws one sports card of a lazy list by index. It passes the card at that index, the shared now
 * time and an action built from heroGame to SportsHomeCardView.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.sports.SportsHomeCard

internal class HomeSportsCardItem(
    private val items: List<SportsHomeCard>,
    private val app: AppState,
    private val sports: SportsView,
    private val now: Long,
    private val heroGame: SportsGame?,
    private val focused: (HomeFocus?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index]
        // Keyed only on heroGame, so the action is rebuilt when heroGame changes. keptRowAction
        // must accept a null receiver, because heroGame can be null.
        val onAction = remember(heroGame) { heroGame.keptRowAction(focused) }
        SportsHomeCardView(app, sports, card, now, onAction)
    }
}
