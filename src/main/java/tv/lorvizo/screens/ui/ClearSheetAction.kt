/*
 * A no-argument callback that clears the shared sheet state, which holds an F1 session and its
 * offset.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import kotlin.Pair
import tv.lorvizo.sports.F1Session

internal class ClearSheetAction(
    private val sheetDelegate: MutableState<Pair<F1Session, IntOffset>?>,
) : () -> Unit {

    override fun invoke() {
        // Setting null drops the session and its offset together.
        sheetDelegate.value = null
    }
}
