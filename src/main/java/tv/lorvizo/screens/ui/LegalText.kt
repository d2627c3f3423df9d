package tv.lorvizo.screens.ui

/** One legal document as the UI sees it: its name, title, version, plain-text body,
 *  and whether it is still a draft. */
data class LegalText(
    val name: String,
    val title: String,
    val version: String,
    val body: String,
    val draft: Boolean,
)
