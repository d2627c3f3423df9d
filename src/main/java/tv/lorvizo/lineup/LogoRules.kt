package tv.lorvizo.lineup

/** How channel logos are fetched, cropped and stood in for. */
object LogoRules {
    /** The part of a logo worth showing, and whether its ink is [dark] (it wants a light plate). */
    data class Measure(val left: Int, val top: Int, val width: Int, val height: Int, val dark: Boolean)

    /** The addresses to try for a logo: as given, over https, then without its query. */
    fun candidates(url: String): List<String> {
        val u = url.trim()
        if (u.isEmpty()) return emptyList()
        return listOfNotNull(
            u,
            u.takeIf { it.startsWith("http://") }?.let { "https://" + it.removePrefix("http://") },
            u.substringBefore('?').takeIf { '?' in u },
        ).distinct()
    }

    /**
     * Crops [pixels] (ARGB, [w] by [h]) to what is not see-through, and weighs the brightness of
     * what is left. A picture with nothing opaque keeps its whole frame.
     */
    fun measure(pixels: IntArray, w: Int, h: Int): Measure {
        var left = w; var top = h; var right = -1; var bottom = -1
        var weight = 0L; var light = 0L
        for (y in 0 until h) for (x in 0 until w) {
            val p = pixels[y * w + x]
            val alpha = p ushr 24
            if (alpha < 24) continue
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            if (y > bottom) bottom = y
            val luma = (299 * ((p shr 16) and 0xFF) + 587 * ((p shr 8) and 0xFF) + 114 * (p and 0xFF)) / 1000
            weight += alpha
            light += alpha.toLong() * luma
        }
        if (right < 0) return Measure(0, 0, w, h, false)
        return Measure(left, top, right - left + 1, bottom - top + 1, light < weight * 96)
    }

    /** Up to two letters for a channel without a logo: "BBC One" gives "BO", "Eurosport" "EU". */
    fun monogram(name: String): String {
        val words = Copies.Name.of(name).base.split(' ').filter { it.isNotEmpty() }
        val text = when {
            words.isEmpty() -> name.filter { it.isLetterOrDigit() }
            words.size == 1 -> words[0]
            else -> words[0].take(1) + words[1].take(1)
        }
        return text.take(2).uppercase()
    }

    /** A steady colour slot out of [size] for a name. */
    fun tintIndex(name: String, size: Int): Int = if (size <= 0) 0 else Math.floorMod(name.lowercase().hashCode(), size)
}
