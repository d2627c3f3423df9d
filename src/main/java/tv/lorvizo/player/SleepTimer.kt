package tv.lorvizo.player

/** The sleep timer: stop watching after a while, or at the end of what is on. */
object SleepTimer {
    sealed interface Choice {
        data object Off : Choice
        data class Minutes(val minutes: Int) : Choice
        /** The end of the programme or title being watched. */
        data object EndOfThis : Choice
    }

    enum class Tick { Stop, Warn, Wait }

    private val MINUTES = listOf(15, 30, 45, 60, 90, 120)

    /** A stop this close gets a warning first. */
    const val WARN_MS = 60_000L

    /** The choices in the order they are offered; end-of-this only when there is such an end. */
    fun choices(endOfThisAvailable: Boolean): List<Choice> =
        listOf(Choice.Off) + MINUTES.map { Choice.Minutes(it) } + if (endOfThisAvailable) listOf(Choice.EndOfThis) else emptyList()

    fun label(choice: Choice, live: Boolean): String = when (choice) {
        Choice.Off -> "Off"
        is Choice.Minutes -> when {
            choice.minutes % 60 == 0 -> (choice.minutes / 60).let { if (it == 1) "1 hour" else "$it hours" }
            choice.minutes > 60 -> "${choice.minutes / 60} h ${choice.minutes % 60} min"
            else -> "${choice.minutes} minutes"
        }
        Choice.EndOfThis -> if (live) "End of this programme" else "End of this title"
    }

    /** The choice after [choice], back to Off after the last. */
    fun next(choice: Choice, endOfThisAvailable: Boolean): Choice {
        val all = choices(endOfThisAvailable)
        val at = all.indexOf(choice)
        return if (at < 0) Choice.Off else all[(at + 1) % all.size]
    }

    /** When [choice] made at [nowMs] stops watching; null for Off, or end-of-this without an end. */
    fun stopAt(choice: Choice, nowMs: Long, endOfThisMs: Long?): Long? = when (choice) {
        Choice.Off -> null
        is Choice.Minutes -> nowMs + choice.minutes * 60_000L
        Choice.EndOfThis -> endOfThisMs?.takeIf { it > nowMs }
    }

    /** The end of a title at [positionMs] of [lengthMs], in wall-clock ms; null with no known length. */
    fun endOfTitle(nowMs: Long, positionMs: Long, lengthMs: Long): Long? =
        if (lengthMs <= 0 || positionMs >= lengthMs) null else nowMs + (lengthMs - positionMs)

    /**
     * The end of a programme ending at [stopS] watched at [atS] (epoch seconds, behind live when
     * the two differ from now), in wall-clock ms.
     */
    fun endOfProgramme(nowMs: Long, atS: Long, stopS: Long): Long? =
        if (stopS <= atS) null else nowMs + (stopS - atS) * 1000

    /** What the timer does at [nowMs]: stop, warn once (unless [warned]) or wait. */
    fun tick(stopAt: Long?, nowMs: Long, warned: Boolean): Tick = when {
        stopAt == null -> Tick.Wait
        nowMs >= stopAt -> Tick.Stop
        !warned && stopAt - nowMs <= WARN_MS -> Tick.Warn
        else -> Tick.Wait
    }
}
