package tv.lorvizo.nav

/** Moving through the guide's channel column. */
object GuideColumn {
    /**
     * How many rows one press moves while a key is held: one row for the first presses, then one
     * more row every few repeats, up to [max].
     */
    fun step(repeat: Int, max: Int): Int = (1 + (repeat - 3).coerceAtLeast(0) / 4).coerceIn(1, max.coerceAtLeast(1))
}
