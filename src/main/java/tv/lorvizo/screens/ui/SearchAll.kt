/*
 * Runs searchVod on each scoped playlist's catalog concurrently and joins the hits, each paired
 * with its entry, in scoped order; entries without a catalog add nothing.
 */
package tv.lorvizo.screens.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry

internal suspend fun searchAll(app: AppState, q: String): List<Pair<PlaylistEntry, Catalog.Hit>> =
    coroutineScope {
        app.scoped.map { e ->
            async { (app.catalogOf(e)?.searchVod(q) ?: emptyList()).map { e to it } }
        }.awaitAll().flatten()
    }
