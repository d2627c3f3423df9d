package tv.lorvizo.screens.ui

/** Returns from a side page to the options list. */
internal suspend fun backToOptions(app: AppState) = app.backToOptions()
