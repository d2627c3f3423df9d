package tv.lorvizo.screens.ui

/** Syncs the app's [AppState.account]. */
internal class AccountSyncJob(private val state: AppState) { suspend fun run() = state.account.sync() }
