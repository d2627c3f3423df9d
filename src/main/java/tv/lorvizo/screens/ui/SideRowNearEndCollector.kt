package tv.lorvizo.screens.ui

import kotlinx.coroutines.flow.FlowCollector

/** Calls onNearEnd when the strip nears its loaded end. */
internal class SideRowNearEndCollector(private val onNearEnd: () -> Unit) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(pair: Pair<Boolean, Int>) {
        // The Int is ignored; onNearEnd runs on every emission whose flag is true.
        val (nearEnd, _) = pair
        if (nearEnd) onNearEnd()
    }
}
