/*
 * Runs one save of the matched pin: it shows the saving note, awaits the save call, then either
 * reports success or shows the problem text it returned.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.words.w

/**
 * Saves the newly-matched pin.
 */
internal class NewPinEntrySave(
    private val save: suspend (String) -> String?,
    private val pin: String,
    private val onSaved: () -> Unit,
    private val note: MutableState<String>,
    private val first: MutableState<String?>,
) {
    suspend operator fun invoke() {
        note.value = w.common.saving
        val problem = save(pin)
        if (problem == null) onSaved() else {
            // A non-null result is problem text, and first is reset to null before the problem is
            // shown.
            first.value = null
            note.value = problem
        }
    }
}
