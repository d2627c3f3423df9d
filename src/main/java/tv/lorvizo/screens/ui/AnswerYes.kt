/*
 * Sends a yes answer; only when its result reports ok is the sheet switched back to list, and the
 * result is returned unchanged.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.help.FamilyHelpModel

suspend fun answerYes(familyHelp: FamilyHelpModel, state: AppState) =
    familyHelp.answer(true).also { if (it.ok) state.familyHelpSheet = "list" }
