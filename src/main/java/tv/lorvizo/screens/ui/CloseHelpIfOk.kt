package tv.lorvizo.screens.ui

import tv.lorvizo.help.FamilyHelpModel
import tv.lorvizo.help.HelpOutcome
import tv.lorvizo.help.Helper

/**
 * Lets [helper] in, and calls [close] when the outcome is ok.
 */
internal suspend fun closeHelpIfOk(
    model: FamilyHelpModel,
    helper: Helper,
    close: () -> Unit,
): HelpOutcome {
    val outcome = model.letIn(helper)
    // The outcome is returned either way, so a failure can be shown while the sheet stays open.
    if (outcome.ok) close()
    return outcome
}
