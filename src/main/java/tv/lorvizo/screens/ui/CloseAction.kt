package tv.lorvizo.screens.ui

/** Closes the editor. */
private fun closeAction(app: AppState): () -> Unit = { app.editingPlaylist = null }
