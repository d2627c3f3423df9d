package tv.lorvizo.screens.ui

import tv.lorvizo.ratings.PopularList
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/**
 * The titles in [vod] that the [lists] of their kind match, for movies and series. A kind without
 * a list, or whose list has no titles, gets no candidates.
 */
internal fun popularCandidates(
	vod: Map<String, List<VodItem>>,
	lists: Map<VodKind, PopularList>,
): Map<VodKind, List<VodItem>> =
	listOf(VodKind.Movie, VodKind.Series).associateWith { kind ->
		val list = lists[kind] ?: return@associateWith emptyList()
		// An empty list can match nothing, so skip scanning every title.
		if (list.titles.isEmpty()) return@associateWith emptyList()
		// A title listed under several groups appears once per group in the result.
		vod.values.asSequence().flatten()
			.filter { it.kind == kind && list.match(TitleRatings.titleKey(it)) != null }
			.toList()
	}
