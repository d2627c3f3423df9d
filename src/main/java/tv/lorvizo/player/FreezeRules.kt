package tv.lorvizo.player

/**
 * Judges a playing stream from the player's counters, read about once a second: a picture that
 * stopped while the sound goes on is [Problem.Frozen]; picture and sound both stopped, with
 * nothing decoded either, is [Problem.Stalled].
 */
class FreezeRules {
    enum class Problem { Frozen, Stalled }

    private var last: IntArray? = null
    /** Reads in a row without a new picture, and with nothing moving at all. */
    private var stillPicture = 0
    private var stillAll = 0
    private var soundMoving = false

    /** Forgets what was read (paused, or just after a seek), so judging starts afresh. */
    fun hold() {
        last = null
        stillPicture = 0
        stillAll = 0
        soundMoving = false
    }

    /**
     * Takes one reading of the counters; returns the pictures shown so far. A counter that went
     * down means the player started over, and counts as a fresh start.
     */
    fun read(displayed: Int, decodedVideo: Int, playedAudio: Int, decodedAudio: Int): Int {
        val now = intArrayOf(displayed, decodedVideo, playedAudio, decodedAudio)
        val before = last
        last = now
        if (before == null || now.indices.any { now[it] < before[it] }) {
            stillPicture = 0; stillAll = 0; soundMoving = false
            return displayed
        }
        val picture = displayed > before[0]
        soundMoving = playedAudio > before[2]
        val decoding = decodedVideo > before[1] || decodedAudio > before[3]
        stillPicture = if (picture) 0 else stillPicture + 1
        stillAll = if (picture || soundMoving || decoding) 0 else stillAll + 1
        return displayed
    }

    /** What is wrong now, or null while the stream looks alive. */
    fun judge(): Problem? = when {
        stillAll >= STALLED_READS -> Problem.Stalled
        stillPicture >= FROZEN_READS && soundMoving -> Problem.Frozen
        else -> null
    }

    companion object {
        /** Readings (about seconds) without a new picture while the sound plays. */
        const val FROZEN_READS = 4
        /** Readings without anything moving. */
        const val STALLED_READS = 8
    }
}
