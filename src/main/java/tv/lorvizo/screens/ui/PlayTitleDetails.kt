package tv.lorvizo.screens.ui

import kotlin.coroutines.cancellation.CancellationException
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodItem

/**
 * Open [item]. When it has no [VodItem.minutes], its details are fetched first; a failed lookup
 * just keeps the item as it stood.
 */
internal suspend fun AppState.playTitleDetails(owner: Any, item: VodItem, from: Long, peek: Boolean, source: Source) {
	// A failed details fetch falls back to the bare item, so playback still starts.
	val detailed = if (item.minutes != null) item else runCatching { source.vodDetails(item) }.onFailure { if (it is CancellationException) throw it }.getOrDefault(item)
	requireMediaLease(owner)
	// The stream resolves from the original item; only the session gets the fetched details.
	startWatching(VodSession.Title(detailed), from, peek) { resolveTitleStream(source, item) }
}
