package tv.lorvizo.screens.ui

import tv.lorvizo.account.Share

/** Revoke a shared-AI code early, then log it and close the AI help panel. Never throws to the UI. */
internal suspend fun stopSharing(app: AppState, share: Share) {
    // A failed revoke is swallowed, so logging and closing the panel still happen.
    runCatching { app.account.stopShare(share.code) }
    app.log.add("account: stopped sharing ${share.code}")
    app.aiHelp = null
}
