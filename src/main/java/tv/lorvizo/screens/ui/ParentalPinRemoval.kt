package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.words.w

/** Removes the parental PIN; on success every lock is released and the unlocked set cleared. */
internal suspend fun removeParentalPin(
    app: AppState,
    current: MutableState<String>,
    notice: MutableState<String>,
    step: MutableState<String>,
) {
    val wrong = app.parental.remove(current.value)
    // Null means the PIN was accepted; a failed attempt leaves locks and unlocked set untouched.
    if (wrong == null) {
        app.marks.unlockAll()
        app.unlocked = emptySet()
    }
    // Reached on both paths, so success or failure is reported.
    parentalPinSaved(notice, step, wrong, w.settings.pinRemoved)
}

/** Ends a PIN step: a problem stays on the step as the notice; success shows [done] and leaves the steps. */
private fun parentalPinSaved(notice: MutableState<String>, step: MutableState<String>, wrong: String?, done: String) {
    notice.value = wrong ?: done
    if (wrong == null) step.value = ""
}
