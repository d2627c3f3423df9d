package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import tv.lorvizo.words.w

/** Under a failure: a button that asks family for help, where family help is offered. */
@Composable
fun FamilyHelpFailure(app: AppState) {
    if (!app.familyHelpAvailable) return
    PillButton(w.help.askFamily, { app.openFamilyHelp(failed = true) }, primary = false)
}
