package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.screens.data.Library

/**
 * Focus target for a reminder; it neither plays nor opens anything.
 */
private class ReminderFocus(
    private val r: Library.Reminder,
    private val focused: MutableState<HomeFocus?>,
) : () -> Unit {
    override fun invoke() {
        focused.value = HomeFocus.Reminder(r)
    }
}
