package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason

/** The action that plays [episode] of [series] for [owner], taking the flag the player passes. */
internal fun AppState.playEpisodeAction(
	owner: Any,
	series: VodItem,
	shown: VodSeason,
	episode: VodEpisode,
	queue: List<VodEpisode>,
	resumeAt: Long?,
): ((Boolean) -> Unit)? = { adult ->
	// Plays only while [owner] still holds the media lease.
	if (owner == mediaLease()) playEpisode(series, shown, episode, queue, resumeAt, adult)
}
