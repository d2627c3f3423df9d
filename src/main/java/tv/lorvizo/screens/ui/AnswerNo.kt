package tv.lorvizo.screens.ui

import tv.lorvizo.help.FamilyHelpModel

// After a successful answer the sheet goes back to the list.
suspend fun answerNo(familyHelp: FamilyHelpModel, state: AppState) =
    familyHelp.answer(false).also { if (it.ok) state.familyHelpSheet = "list" }
