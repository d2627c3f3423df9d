/*
 * A no-argument callback that clears the shared find state, dropping both the target and its
 * offset.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import kotlin.Pair
import tv.lorvizo.sports.FindTarget

internal class ClearFindAction(
    private val findDelegate: MutableState<Pair<FindTarget, IntOffset>?>,
) : () -> Unit {

    override fun invoke() {
        // Setting null removes the target and offset in one write.
        findDelegate.value = null
    }
}
