package tv.lorvizo.screens.ui

import tv.lorvizo.screens.platform.WindowActions

/** The window commands of the running app, handed over by AppState when it starts. */
@Volatile
private var windowActions: WindowActions? = null

internal fun setWindowActions(actions: WindowActions) {
    windowActions = actions
}

/**
 * Opens [url] in the default browser; does nothing before the window commands are set, or where
 * the system has no browser to open it.
 */
fun openInBrowser(url: String) {
    runCatching { windowActions?.openInBrowser(url) }
}
