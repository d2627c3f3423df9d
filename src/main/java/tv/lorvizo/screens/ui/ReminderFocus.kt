/*
 * Callback that passes a reminder to the given focus handler as a Reminder focus.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Library

internal class ReminderFocus(
    private val r: Library.Reminder,
    private val focused: (HomeFocus) -> Unit,
) : () -> Unit {
    override fun invoke() {
        focused(HomeFocus.Reminder(r))
    }
}
