package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Account

/** Syncs the account, then tells the app that its playlists changed. */
internal suspend fun syncAccount(account: Account, app: AppState) {
    account.sync()
    // Runs only after sync returns; if sync throws, no playlist change is signalled.
    app.playlistChanged()
}
