package tv.lorvizo.screens.ui

/** Runs the update check from the About screen. */
internal suspend fun checkForUpdates(app: AppState) {
    val updates = app.updates
    // Runs the check on every call; nothing here limits repeats or keeps state.
    updates.check("Check now")
    // A check asked for brings back an offer that Later put off.
    updates.reoffer()
}
