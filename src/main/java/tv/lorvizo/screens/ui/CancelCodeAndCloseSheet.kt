/*
 * Cancels the code, then switches the sheet to "list" only when no code remains.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.help.CodeView
import tv.lorvizo.help.FamilyHelpModel

suspend fun cancelCodeAndCloseSheet(model: FamilyHelpModel, app: AppState) {
    model.cancelCode()
    if (model.code.value is CodeView.None) app.familyHelpSheet = "list"
}
