/*
 * A callback that saves the given F1 session with whatever offset it is called with.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import kotlin.Pair
import tv.lorvizo.sports.F1Session

internal class F1SessionSheetPlacer(
    private val s: F1Session,
    private val sheetDelegate: MutableState<Pair<F1Session, IntOffset>?>,
) : (IntOffset) -> Unit {

    override fun invoke(
        p1: IntOffset
    ) {
        // The pair replaces any earlier value in one write.
        sheetDelegate.value = s to p1
    }
}
