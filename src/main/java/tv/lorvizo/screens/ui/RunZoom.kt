package tv.lorvizo.screens.ui

/**
 * Suspends while the app's zoom runs and returns whatever its run call returns.
 */
suspend fun runZoom(app: AppState) = app.zoom.run()
