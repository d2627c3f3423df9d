package tv.lorvizo.sports

/** The tale of the tape: the facts of two fighters side by side. */
object FightTape {
    enum class Kind { Record, Country }

    /** One compared fact: [a] for the first fighter, [b] for the second. */
    data class Row(val a: String?, val b: String?, val kind: Kind)

    /** The facts either fighter has: record, then country. */
    fun rows(bout: FightBout): List<Row> = listOfNotNull(
        Row(bout.a.record, bout.b.record, Kind.Record).takeIf { it.a != null || it.b != null },
        Row(bout.a.country, bout.b.country, Kind.Country).takeIf { it.a != null || it.b != null },
    )
}

/** One tab of a table: rows of (position, name, extra), a colour bar (ARGB) and a gap per row. */
data class TableTab(
    val title: String,
    val rows: List<Triple<String, String, String>>,
    val bars: List<Long> = emptyList(),
    val gaps: List<String> = emptyList(),
)
