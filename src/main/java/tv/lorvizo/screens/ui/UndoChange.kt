/*
 * Undoes a change line by handing only its change to the model's undo.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.help.ChangeLine
import tv.lorvizo.help.FamilyHelpModel

suspend fun undoChange(model: FamilyHelpModel, line: ChangeLine) = model.undo(line.change)
