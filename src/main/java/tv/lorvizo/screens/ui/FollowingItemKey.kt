/*
 * Maps a list index to the key of the follow stored at that index.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.sports.SportsFollow

private class FollowingItemKey(key: (SportsFollow) -> Any, items: List<SportsFollow>) :
    (Int) -> Any {
    var key = key
    var items = items

    override operator fun invoke(index: Int): Any = key(items[index])
}
