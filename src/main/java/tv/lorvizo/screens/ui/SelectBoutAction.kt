package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset

import tv.lorvizo.sports.FightBout

/** Per-card action: shows the tape for its own bout at a fixed offset. */
private class SelectBoutAction(
    private val bout: FightBout,
    private val tape: MutableState<Pair<FightBout, IntOffset>?>,
) : () -> Unit { override fun invoke() { tape.value = bout to IntOffset(60, 20) } }
