package tv.lorvizo.screens.ui

import tv.lorvizo.ratings.TitleKey
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.source.VodItem

// Keys the top-10 row's items by their title key.
internal class Top10TitleKey : (VodItem) -> TitleKey {
    /**
     * Same mapping as PopularTitleKey; both use TitleRatings.titleKey.
     */
    override fun invoke(item: VodItem) = TitleRatings.titleKey(item)
}
