/*
 * Passes the helper straight to the model's remove and returns whatever that call returns.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.help.FamilyHelpModel
import tv.lorvizo.help.Helper

suspend fun removeHelp(model: FamilyHelpModel, player: Helper) = model.remove(player)
