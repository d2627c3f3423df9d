/*
 * Wraps app.resume for one library place as a no-argument callback.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Library

private class ResumePlaceAction(
    private val app: AppState,
    private val p: Library.Place,
) : () -> Unit {
    override fun invoke() = app.resume(p)
}
