package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.source.Source

// Supplies the catalog's current source when watching starts.
private suspend fun startWatchingSource(sourceCatalog: Catalog): Source? =
    sourceCatalog.source
