package tv.lorvizo.sports

/** Colours that stand for a series or an organisation. */
object SportsIdentity {
    /**
     * Two ARGB colours for a banner gradient, the same for every spelling of [org]: a hue taken
     * from the name, deep enough for white text on it.
     */
    fun seriesGradient(org: String): Pair<Long, Long> {
        val hue = Math.floorMod(SportsNames.key(org).hashCode(), 360).toFloat()
        return hsv(hue, 0.70f, 0.55f) to hsv((hue + 28f) % 360f, 0.80f, 0.30f)
    }

    private fun hsv(h: Float, s: Float, v: Float): Long =
        (java.awt.Color.HSBtoRGB(h / 360f, s, v).toLong() and 0xFFFFFFL) or 0xFF000000L
}
