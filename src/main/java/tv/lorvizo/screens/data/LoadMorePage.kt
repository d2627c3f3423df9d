package tv.lorvizo.screens.data

import tv.lorvizo.source.Source
import tv.lorvizo.source.VodPage

/** The page of [categoryId] that follows the ones already loaded. */
private suspend fun loadMorePage(source: Source, categoryId: String, at: Catalog.Pages): VodPage =
    source.vodPage(categoryId, at.loaded + 1)
