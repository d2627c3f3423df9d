/*
 * Sorts profiles by ascending position for any comparator-based sort.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.account.Profile

/** Orders profiles by position. */
internal class ProfilePositionComparator : Comparator<Profile> {
    override fun compare(a: Profile, b: Profile): Int = compareValues(a.position, b.position)
}
