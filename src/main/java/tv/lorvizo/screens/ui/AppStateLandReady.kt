/*
 * Suspending check that passes only for Ready or Failed catalog states and rejects every other
 * state.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog

internal class AppStateLandReady : suspend (Catalog.State) -> Boolean {
    override suspend fun invoke(st: Catalog.State): Boolean = st is Catalog.State.Ready || st is Catalog.State.Failed
}
