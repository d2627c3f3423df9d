/*
 * Stops the active helper through the model and passes back its outcome unchanged.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.help.FamilyHelpModel
import tv.lorvizo.help.HelpOutcome
import tv.lorvizo.help.Helper

internal suspend fun stopActiveHelp(model: FamilyHelpModel, active: Helper): HelpOutcome =
    model.stopNow(active)
