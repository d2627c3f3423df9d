package tv.lorvizo.screens.ui

import tv.lorvizo.account.Art
import tv.lorvizo.match.SureMatch
import tv.lorvizo.source.VodItem

/**
 * Related titles for [item], taken from the account's art lookup. Only art
 * with a TMDB id that is a likely sure-match for the item is trusted;
 * otherwise there is no row.
 */

internal suspend fun becauseArtLookup(app: AppState, item: VodItem): List<VodItem>? {
    // Without art for the item there is nothing to relate, so no row.
    val art: Art = app.account.title(item) ?: return null
    // The TMDB id is checked first, so confidence is only scored for art that has one.
    if (art.tmdbId == null || !SureMatch.isLikely(SureMatch.confidence(item, art))) return null
    // At most 20 titles are kept, after inPlaylist filters the related list.
    return inPlaylist(app, art.related, item).take(20)
}
