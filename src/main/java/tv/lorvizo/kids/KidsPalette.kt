package tv.lorvizo.kids

/** The colours a parent can give the kids' screens: a gradient from [top] to [bottom] ("#RRGGBB"). */
object KidsPalette {
    data class Palette(val id: String, val top: String, val bottom: String)

    private val palettes = listOf(
        Palette("ocean", "#1565C0", "#0D2A4F"),
        Palette("forest", "#2E7D32", "#10301A"),
        Palette("sunset", "#E65100", "#4A1538"),
        Palette("berry", "#8E24AA", "#2A0F3A"),
        Palette("sky", "#0288D1", "#01324F"),
    ).associateBy { it.id }

    val ids: Collection<String> get() = palettes.keys

    /** The palette [id]; an unknown or missing one is ocean. */
    fun get(id: String?): Palette = palettes[id] ?: palettes.getValue("ocean")
}
