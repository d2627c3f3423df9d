/*
 * Runs loadVod again for the source, the same call loadSourceVod makes.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.source.Source

internal suspend fun Catalog.retryVodFor(source: Source) {
    loadVod(source)
}
