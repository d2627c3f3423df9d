/*
 * Asks the app's account to sync, the same call ManageGroupsSyncAccount makes.
 */
package tv.lorvizo.screens.ui

internal suspend fun ManageGroupsSyncAccountAlt(app: AppState) {
    app.account.sync()
}
