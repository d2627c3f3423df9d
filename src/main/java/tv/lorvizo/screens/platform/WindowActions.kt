package tv.lorvizo.screens.platform

/** Window commands for the settings panel. */
interface WindowActions {
    /** Open a URL in the default browser. */
    fun openInBrowser(url: String)
    /** Place text on the system clipboard. */
    fun copyText(text: String)
    /** Reveal a file in the file manager. */
    fun revealFile(path: String)
    /** Quit the app. */
    fun quit()
}
