/*
 * Suspending predicate: a catalog state counts as done when it is Ready or Failed.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog

internal class AppStateMigrateReady : suspend (Catalog.State) -> Boolean {
    override suspend fun invoke(st: Catalog.State): Boolean = st is Catalog.State.Ready || st is Catalog.State.Failed
}
