package tv.lorvizo.screens.ui

/** Closes the editor. */
private fun closeActionAlt(app: AppState): () -> Unit = { app.editingPlaylist = null }
