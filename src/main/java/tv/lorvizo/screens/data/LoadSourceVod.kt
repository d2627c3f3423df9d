/*
 * Loads VOD for the given source by delegating to loadVod.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.source.Source

internal suspend fun Catalog.loadSourceVod(source: Source) {
    loadVod(source)
}
