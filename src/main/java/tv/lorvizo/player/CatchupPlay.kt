package tv.lorvizo.player

/**
 * A catch-up programme to play again: [channelId] from [start] to [stop] (epoch seconds), held
 * in the channel's archive until [until]. Kept in a saved place's `play` text through [encode]
 * and [parse].
 */
data class CatchupPlay(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val until: Long,
) {
    /** Whether the archive no longer holds the programme at [nowS] (epoch seconds). */
    fun expired(nowS: Long): Boolean = nowS >= until

    fun encode(): String = "$PREFIX$start/$stop/$until/$channelId"

    companion object {
        private const val PREFIX = "catchup/"

        /** The play [text] stands for, or null when it is not a catch-up play. */
        fun parse(text: String): CatchupPlay? {
            if (!text.startsWith(PREFIX)) return null
            val parts = text.removePrefix(PREFIX).split('/', limit = 4)
            if (parts.size < 4 || parts[3].isEmpty()) return null
            val start = parts[0].toLongOrNull() ?: return null
            val stop = parts[1].toLongOrNull() ?: return null
            val until = parts[2].toLongOrNull() ?: return null
            if (stop <= start) return null
            return CatchupPlay(parts[3], start, stop, until)
        }
    }
}
