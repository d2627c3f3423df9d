package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceLineup

/** Report [lineup]'s expiry and connection limit for [entry]'s provider to the account. */
internal suspend fun AppState.reportPlaylist(entry: PlaylistEntry, lineup: SourceLineup) {
	// The provider is identified to the account by the entry's id.
	account.reportProvider(entry.id, lineup.expires, lineup.maxConnections)
}
