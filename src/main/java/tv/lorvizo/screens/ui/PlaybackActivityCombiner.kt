package tv.lorvizo.screens.ui

import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession

/** True when a live channel is tuning, playing or recovering, a VOD title is loading, playing or
 * stalled (each unless its flag is set), or [m] is set. */
internal class PlaybackActivityCombiner {
    suspend operator fun invoke(
        l: LiveSession.Status, lp: Boolean, v: VodSession.Status, vp: Boolean, m: Boolean,
    ): Boolean {
        // A set lp hides live activity whatever its status. Recovering counts as active.
        val liveCh = !lp && (l is LiveSession.Status.Tuning || l is LiveSession.Status.Playing || l is LiveSession.Status.Recovering)
        val vodCh = !vp && (v == VodSession.Status.Loading || v == VodSession.Status.Playing || v == VodSession.Status.Stalled)
        // m alone yields true even when both sessions are flagged.
        return liveCh || vodCh || m
    }
}
