/*
 * Function that turns a VodItem into its TitleKey by delegating to the injected TitleRatings
 * companion's titleKey.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.ratings.TitleKey
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.source.VodItem

internal class AppStateOrdered(
    private val companion: TitleRatings.Companion,
) : (VodItem) -> TitleKey {
    override fun invoke(p0: VodItem): TitleKey = companion.titleKey(p0)
}
