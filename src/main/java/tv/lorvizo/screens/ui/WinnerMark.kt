/*
 * Yields "✓ " only if showWinner is set and bout.winner equals n, else empty.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.sports.FightBout

private class WinnerMark(private val showWinner: Boolean, private val bout: FightBout) : (Int) -> String {
    override fun invoke(n: Int): String = if (showWinner && bout.winner == n) "✓ " else ""
}
