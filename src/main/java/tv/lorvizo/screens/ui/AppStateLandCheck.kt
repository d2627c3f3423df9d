/*
 * Suspending predicate that is true when a catalog state is Ready or Failed, and false otherwise.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog

internal class AppStateLandCheck : suspend (Catalog.State) -> Boolean {
    override suspend fun invoke(st: Catalog.State): Boolean = st is Catalog.State.Ready || st is Catalog.State.Failed
}
