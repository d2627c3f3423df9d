package tv.lorvizo.player

/** A title whose stream stopped well before its end: usually the provider cutting it off. */
object EndedEarly {
    /** More than this much left counts as cut short. */
    private const val LEFT_MS = 90_000L

    /** Whether a stream that ended at [positionMs] of [lengthMs] ended early. */
    fun at(positionMs: Long, lengthMs: Long): Boolean =
        lengthMs > 0 && positionMs > 0 && lengthMs - positionMs > LEFT_MS

    /** For the log: "ended at 41:10 of 1:52:00, 70 min early". */
    fun describe(positionMs: Long, lengthMs: Long): String =
        "ended at ${clock(positionMs)} of ${clock(lengthMs)}, ${(lengthMs - positionMs).coerceAtLeast(0) / 60_000} min early"

    private fun clock(ms: Long): String {
        val s = ms.coerceAtLeast(0) / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }
}
