/*
 * Adapts an AppState to a one-argument function that passes each KidsHoldingKey to
 * chooseFromHolding.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.ui.kids.KidsHoldingKey

private class ChooseFromHoldingFunction(private val receiver: AppState) : (KidsHoldingKey) -> Unit {
    override fun invoke(p1: KidsHoldingKey) = receiver.chooseFromHolding(p1)
}
