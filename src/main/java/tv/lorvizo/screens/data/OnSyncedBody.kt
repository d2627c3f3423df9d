package tv.lorvizo.screens.data

/** Nothing to do once synced. */
internal suspend fun onSyncedBody() {}
