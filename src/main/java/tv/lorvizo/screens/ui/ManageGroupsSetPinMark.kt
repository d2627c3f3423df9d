/*
 * Sets the parental PIN and locks the group only if that succeeds, returning the error text or
 * null on success.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.lineup.ManageLineup

internal suspend fun ManageGroupsSetPinMark(app: AppState, fp: String, g: ManageLineup.Group, pin: String): String? {
    val error = app.parental.set(pin, null)
    if (error == null) app.marks.group(fp, g.id) { it.copy(locked = true) }
    return error
}
