/*
 * Turns episodeLabel into a function value that labels a VodEpisode.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodEpisode

private object UpToPanelEpisodeLabel : (VodEpisode) -> String {
    override fun invoke(it: VodEpisode): String = episodeLabel(it)
}
