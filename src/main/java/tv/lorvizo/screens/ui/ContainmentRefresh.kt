/*
 * Wraps the containment refresh as a plain no-argument function value.
 */
package tv.lorvizo.screens.ui

/** Calls [AppState.refreshContainment]. */
internal class ContainmentRefresh(private val state: AppState) : () -> Unit {
    /**
     * Each call delegates directly to state and keeps no state itself.
     */
    override fun invoke() = state.refreshContainment()
}
