package tv.lorvizo.screens.ui

/** Checks the parental PIN; a null result means it was right and group management unlocks. */
internal suspend fun ManageGroupsVerifyPin(app: AppState, pin: String): String? {
    val error = app.parental.verify(pin)
    // Only a null result unlocks; an error leaves managePinIn unchanged.
    if (error == null) app.managePinIn = true
    return error
}
