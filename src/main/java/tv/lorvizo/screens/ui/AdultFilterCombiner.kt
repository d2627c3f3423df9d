package tv.lorvizo.screens.ui

import tv.lorvizo.lineup.AdultTrail
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession

/**
 * True while a live channel or a VOD title is playing (each unless its flag is set) and
 * [AdultTrail.keeps] holds for the current adult state.
 */
internal class AdultFilterCombiner(private val state: AppState) {
    /**
     * VOD must equal Playing, while live matches any Playing instance. watchingAdult is called
     * only when one of them qualifies.
     */
    suspend operator fun invoke(
        l: LiveSession.Status, lp: Boolean, v: VodSession.Status, vp: Boolean,
    ): Boolean = ((l is LiveSession.Status.Playing && !lp) || (v == VodSession.Status.Playing && !vp)) &&
        AdultTrail.keeps(state.adultOut, state.watchingAdult())
}
