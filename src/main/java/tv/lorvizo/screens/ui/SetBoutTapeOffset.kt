package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset

import tv.lorvizo.sports.FightBout

/** Per-card tape offset updater for its own bout. */
private class SetBoutTapeOffset(
    private val bout: FightBout,
    private val tape: MutableState<Pair<FightBout, IntOffset>?>,
) : (IntOffset) -> Unit { override fun invoke(offset: IntOffset) { tape.value = bout to offset } }
