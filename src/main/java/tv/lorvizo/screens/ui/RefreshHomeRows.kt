package tv.lorvizo.screens.ui

/**
 * Refreshes the sources behind Home's sports rows: motorsport and fights
 * always, the sports leagues only when none are loaded yet.
 */

internal fun refreshHomeRows(app: AppState) {
    app.refreshMotorsport()
    app.refreshFights()
    // Leagues already loaded are not refetched on every Home refresh.
    if (app.sportsLeagues.leagues.isEmpty()) app.refreshSportsLeagues()
}
