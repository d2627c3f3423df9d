package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog

// Ready and Failed both count as settled, so an await on this can't hang on a
// failed load.
private fun isCatalogSettled(state: Catalog.State): Boolean =
    state is Catalog.State.Ready || state is Catalog.State.Failed
