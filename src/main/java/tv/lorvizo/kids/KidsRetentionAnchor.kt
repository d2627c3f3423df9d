package tv.lorvizo.kids

/**
 * A wall clock the kids' rows expire by, that winding the computer's clock back cannot move back:
 * a trusted time [utcMs] taken when this process's steady clock read [elapsedMs]. Within the same
 * process ([boot]) the time moves on with the steady clock; in another process the steady clock
 * means nothing, so the anchored time is the floor until a trusted time raises it again.
 */
data class KidsRetentionAnchor(val utcMs: Long, val elapsedMs: Long, val boot: String?) {
    /** The time now, from the steady clock's [elapsedMs] in [process]; 0 when nothing was ever trusted. */
    fun now(elapsedMs: Long, process: String): Long {
        if (utcMs <= 0L) return 0L
        if (boot != process || elapsedMs < this.elapsedMs) return utcMs
        return utcMs + (elapsedMs - this.elapsedMs)
    }
}
