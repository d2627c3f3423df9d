package tv.lorvizo.screens.ui

import tv.lorvizo.lineup.ManageLineup

/** Checks the parental PIN and, if it was right, unlocks the group. */
internal suspend fun ManageGroupsVerifyPinMark(
    app: AppState,
    fp: String,
    g: ManageLineup.Group,
    pin: String,
): String? {
    val error = app.parental.verify(pin)
    // Unlocks only this group's mark under fp; a wrong PIN changes nothing.
    if (error == null) app.marks.group(fp, g.id) { it.copy(locked = false) }
    return error
}
