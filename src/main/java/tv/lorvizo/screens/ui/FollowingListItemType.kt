/*
 * Maps a lazy-list index to the content type of the followed item at that index. An index outside
 * the list throws.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.sports.SportsFollow

internal class FollowingListItemType(
    private val contentType: (SportsFollow) -> Any,
    private val items: List<SportsFollow>,
) : (Int) -> Any {

    override fun invoke(
        p1: Int
    ): Any {
        return contentType(items[p1])
    }
}
