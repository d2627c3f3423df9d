package tv.lorvizo.screens.ui

import tv.lorvizo.source.Source
import tv.lorvizo.source.StreamRequest
import tv.lorvizo.source.VodItem

/** [item]'s stream from [source]. */
internal suspend fun resolveTitleStream(source: Source, item: VodItem): StreamRequest =
	source.resolveVod(item.play)
