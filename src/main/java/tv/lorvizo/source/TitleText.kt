package tv.lorvizo.source

/** The same as [titleCase] called on the text. */
fun String.titleCase(): String = titleCase(this)

/** The facts line for a title whose category is unknown, or null when it has none. */
fun titleFacts(item: VodItem): String? = TitleLines.facts(item).ifEmpty { null }

/**
 * The [title] without the [category]'s name around it, as search hits often carry it:
 * "Action - Heat", "ACTION: Heat", "[Action] Heat" and "Heat (Action)" all give "Heat".
 * A title that would be left empty is kept whole.
 */
fun withoutCategory(title: String, category: String?): String {
    val c = category?.trim()?.takeIf { it.isNotEmpty() } ?: return title
    val name = Regex.escape(c)
    val stripped = title.trim()
        .replace(Regex("^(?i)[\\[(]\\s*$name\\s*[\\])]\\s*[-:|]?\\s*"), "")
        .replace(Regex("^(?i)$name\\s*[-:|]\\s*"), "")
        .replace(Regex("(?i)\\s*[-:|]?\\s*[\\[(]\\s*$name\\s*[\\])]$"), "")
        .trim()
    return stripped.ifEmpty { title }
}

/** Short lines of text about titles, shared by the cards and the detail pages. */
object TitleLines {
    private const val DOT = "  ·  "

    /** Year, length, genre and an extra [fact], the empty ones left out. */
    fun facts(item: VodItem, fact: String? = null): String = listOfNotNull(
        item.year?.toString(),
        item.minutes?.takeIf { it > 0 }?.let { length(it.toLong()) } ?: item.duration,
        item.genre,
        fact,
    ).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(DOT)

    /** A caption under a poster on one line: runs of spaces and line breaks become one space. */
    fun underPoster(caption: String): String = caption.replace(Regex("\\s+"), " ").trim()

    /** "S2 E5" with the time left, for an episode on a continue-watching card. */
    fun place(season: Int, episode: Int, minutesLeft: Long?): String? {
        val where = listOfNotNull(season.takeIf { it > 0 }?.let { "S$it" }, episode.takeIf { it > 0 }?.let { "E$it" })
            .joinToString(" ").ifEmpty { null }
        return listOfNotNull(where, minutesLeft?.let { left(it) }).joinToString(DOT).ifEmpty { null }
    }

    /** "1 h 5 min left", "12 min left". */
    fun left(minutes: Long): String = "${length(minutes)} left"

    private fun length(minutes: Long): String = when {
        minutes >= 60 && minutes % 60 == 0L -> "${minutes / 60} h"
        minutes >= 60 -> "${minutes / 60} h ${minutes % 60} min"
        else -> "$minutes min"
    }
}

/** Art drawn in place of a missing poster or backdrop. */
object StandIn {
    /** An opaque ARGB colour, the same for the same title every time. */
    fun tint(title: String): Long {
        val hue = Math.floorMod(title.trim().lowercase().hashCode(), 360).toFloat()
        val rgb = java.awt.Color.HSBtoRGB(hue / 360f, 0.45f, 0.55f)
        return 0xFF000000L or (rgb.toLong() and 0xFFFFFF)
    }

    /** Whether a showcase shrinks: with no backdrop there is no art to give room to. */
    fun heroCompact(backdrop: String?, description: String?): Boolean =
        backdrop.isNullOrBlank() && (description?.length ?: 0) < 200
}
