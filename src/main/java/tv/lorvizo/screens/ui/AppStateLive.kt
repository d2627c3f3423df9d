/*
 * Function that calls appState.mediaLease() on each invocation and returns its result.
 */
package tv.lorvizo.screens.ui

internal class AppStateLive(
    private val appState: AppState,
) : () -> Any? {
    override fun invoke(): Any? = appState.mediaLease()
}
