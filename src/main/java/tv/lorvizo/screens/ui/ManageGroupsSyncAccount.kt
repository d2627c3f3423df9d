package tv.lorvizo.screens.ui

/** Syncs the account with the server. */
internal suspend fun ManageGroupsSyncAccount(app: AppState) {
    // No try here, so any exception from sync reaches the caller.
    app.account.sync()
}
