/*
 * Suspending supplier that returns the catalog's source property at call time, which may be null.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.source.Source

internal class AppStatePlaySource(
    private val src: Catalog,
) : suspend () -> Source? {
    override suspend fun invoke(): Source? = src.source
}
