package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodItem

/**
 * A catalog sub-page: an opened category or an item's details.
 */
sealed interface VodRoute {
    /**
     * Data classes compare by value, so equal id and title mean equal routes.
     */
    data class Category(val id: String, val title: String) : VodRoute

    data class Details(val item: VodItem) : VodRoute
}
