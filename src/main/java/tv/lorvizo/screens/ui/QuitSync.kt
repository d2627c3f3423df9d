package tv.lorvizo.screens.ui

/** One last account sync before quitting; a failure is returned rather than thrown. */
internal suspend fun AppState.quitSync(): Result<Unit> = runCatching<Unit> { account.sync() }
