/*
 * Gives every follow entry the same null content type.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.sports.SportsFollow

private object FollowingItemType : (SportsFollow) -> Any? {
    override operator fun invoke(it: SportsFollow): Any? = null
}
