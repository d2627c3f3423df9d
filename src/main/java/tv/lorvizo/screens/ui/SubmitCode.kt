package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState

import tv.lorvizo.help.CodeView
import tv.lorvizo.help.FamilyHelpModel

/** Asks the model for a code; hides the PIN entry unless the PIN was wrong, and always clears busy. */
internal suspend fun submitCode(
    model: FamilyHelpModel,
    entered: String,
    pinDelegate: MutableState<Boolean>,
    busyDelegate: MutableState<Boolean>,
) {
    try {
        model.makeCode(entered)
        val problem = model.code.value as? CodeView.Problem
        // No problem, or a problem other than a wrong PIN, hides the entry; only a wrong PIN keeps
        // it for retry.
        if (problem?.wrongPin != true) pinDelegate.value = false
    } finally {
        // This runs even if makeCode throws, so busy cannot stay set.
        busyDelegate.value = false
    }
}
