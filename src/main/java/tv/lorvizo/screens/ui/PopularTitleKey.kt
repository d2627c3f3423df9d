package tv.lorvizo.screens.ui

import tv.lorvizo.ratings.TitleKey
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.source.VodItem

// Keys the popular row's items by their title key.
internal class PopularTitleKey : (VodItem) -> TitleKey {
    /**
     * Items that share a title key also share a key here.
     */
    override fun invoke(item: VodItem) = TitleRatings.titleKey(item)
}
