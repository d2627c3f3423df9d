/*
 * True for Ready or Failed catalog states; every other state gives false.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog

private fun isCatalogReadyOrFailed(state: Catalog.State): Boolean =
    state is Catalog.State.Ready || state is Catalog.State.Failed
