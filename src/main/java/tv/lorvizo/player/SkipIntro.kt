package tv.lorvizo.player

import tv.lorvizo.account.IntroTimes
import tv.lorvizo.source.VodKind

/** The button that skips a title's intro, from the intro times the account knows. */
object SkipIntro {
    /** The button goes away this close to the intro's end: there is nothing left to skip. */
    private const val LAST_MS = 1_500L

    /**
     * What to ask about for a title of [kind]: "movie" for a movie, "tv" with the season and
     * episode for an episode; null for anything else, or an episode without both numbers.
     */
    fun ask(kind: VodKind, season: Int?, episode: Int?): Pair<String, Pair<Int, Int>?>? = when (kind) {
        VodKind.Movie -> "movie" to null
        VodKind.Series -> if (season != null && episode != null) "tv" to (season to episode) else null
        VodKind.Catchup -> null
    }

    /** Whether the button shows at [positionMs]: inside the intro, short of its very end. */
    fun showsAt(times: IntroTimes, positionMs: Long): Boolean =
        times.endMs > times.startMs && positionMs >= times.startMs && positionMs < times.endMs - LAST_MS

    /** Where skipping goes: the end of the intro. */
    fun target(times: IntroTimes): Long = times.endMs
}
