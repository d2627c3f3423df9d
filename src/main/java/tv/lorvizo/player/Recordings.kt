package tv.lorvizo.player

/** Where someone is in a catch-up programme, kept so they can go back to it. */
object Recordings {
    /** A programme this close to its end counts as watched. */
    private const val FINISHED_LEFT_S = 120L

    /**
     * A place in a catch-up programme: [id] is "<channel>@<start>", the id catch-up titles carry
     * everywhere, and [play] what plays it again.
     */
    data class Place(
        val id: String,
        val play: CatchupPlay,
        val positionMs: Long,
        val durationMs: Long,
        val finished: Boolean,
    )

    /**
     * The place at [atSec] in the programme [startSec]..[stopSec] of [channelId], whose archive
     * keeps [archiveHours]; null when there is nothing worth keeping: no archive, no programme,
     * a moment outside it, or a programme already gone from the archive at [nowSec]. [id] tells
     * apart a second recording of the same programme; 0, the usual one, adds nothing to the id.
     */
    fun placeAt(
        id: Int = 0,
        channelId: String,
        archiveHours: Int,
        startSec: Long,
        stopSec: Long,
        atSec: Long,
        nowSec: Long,
    ): Place? {
        if (archiveHours <= 0 || stopSec <= startSec || atSec < startSec) return null
        val play = CatchupPlay(channelId, startSec, stopSec, startSec + archiveHours * 3600L)
        if (play.expired(nowSec)) return null
        val at = atSec.coerceAtMost(stopSec)
        return Place(
            id = "$channelId@$startSec" + if (id != 0) "#$id" else "",
            play = play,
            positionMs = (at - startSec) * 1000,
            durationMs = (stopSec - startSec) * 1000,
            finished = stopSec - at <= FINISHED_LEFT_S,
        )
    }

    /**
     * Whether tuning to [channelId] offers to go back to the saved [play]: the same channel, not
     * yet watched to the end, still in the archive, and saved before [nowMs] ([updatedAtMs]).
     */
    fun offers(play: CatchupPlay, channelId: String, watched: Boolean, updatedAtMs: Long, nowMs: Long): Boolean =
        play.channelId == channelId && !watched && !play.expired(nowMs / 1000) && updatedAtMs <= nowMs
}
