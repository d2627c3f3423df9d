/*
 * Forwards a visit that may be null to the model's undoVisit, with no null check made here.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.help.FamilyHelpModel
import tv.lorvizo.help.HelpVisit

suspend fun undoVisit(model: FamilyHelpModel, visit: HelpVisit?) = model.undoVisit(visit)
