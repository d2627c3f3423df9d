/*
 * Holds a title's ratings together with a flag for whether they are shown.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.TitleRatings

class RatingsHost(val ratings: TitleRatings, val shown: Boolean)
